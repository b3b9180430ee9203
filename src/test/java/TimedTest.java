/*
 * Runs one game in mode 0 and then in mode 1, with tests in name order. The first test clears a
 * board, opens a fitting box and waits for the time to run out. It then checks the round was lost
 * and the score stands as bestScores[0][0]. The second returns to the menu, starts mode 1, and
 * waits eleven seconds, past totalTime, without a result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The time bar of the timed mode runs down and its end loses the round; the top score shows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimedTest {
    @BeforeClass
    public static void start() {
        Driver.start(false);
    }

    /**
     * Presses the key of the first fitting box, '1' plus its index.
     */
    static void openOneFittingBox() {
        int i = 0;
        while (!Driver.fits(i)) {
            i++;
        }
        Driver.press('1' + i);
    }

    @Test
    public void a_theEndOfTheTimeLosesTheRoundAndTheScoreBecomesTheTop() {
        Driver.play(0, 0);
        Driver.skipHints();
        Driver.clearBoard();
        // totalTime is 10000 here, and the 11000 ms wait in the next test is measured against it.
        assertEquals(10000L, Engine.totalTime);
        openOneFittingBox();
        long elapsed = Engine.boardElapsed;
        Driver.pause(500);
        // boardElapsed grows during the half-second pause, so the clock is running.
        assertTrue(Engine.boardElapsed > elapsed);
        Driver.waitForResult();
        assertFalse(Engine.levelWon);
        assertTrue(Engine.boardElapsed >= Engine.totalTime);
        assertTrue(Engine.currentScore > 0);
        assertEquals(Engine.currentScore, Engine.bestScores[0][0]);
    }

    @Test
    public void b_theUntimedModeHasNoEnd() {
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForMainMenu();
        Driver.play(1, 0);
        Driver.skipHints();
        openOneFittingBox();
        // Eleven seconds is more than totalTime, so a timed board would have ended by now.
        Driver.pause(11000);
        assertFalse(Engine.resultShown);
        assertTrue(Engine.boardElapsed > Engine.totalTime);
    }
}
