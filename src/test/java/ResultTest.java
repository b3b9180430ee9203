/*
 * Follows one game through a won level, going on from its checkpoint, saving from the pause menu
 * and continuing from the main menu, then a lost round back to the menu. The tests run in name
 * order and share the score. Winning level 0 of mode 0 leaves a score of 5 and sets unlockLimit[0]
 * to 2. Two more boards make 7, which the continued game must bring back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The result screen, and the saved game continued from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultTest {
    @BeforeClass
    public static void start() {
        Driver.start(false);
    }

    @Test
    public void a_clearingTheBoardsOfALevelWinsItAndOpensTheNext() {
        Driver.play(0, 0);
        Driver.skipHints();
        Driver.winLevel();
        assertTrue(Engine.levelWon);
        assertEquals(5, Engine.currentScore);
        assertEquals(2, Engine.unlockLimit[0]);
    }

    @Test
    public void b_continueGoesOnFromTheCheckpoint() {
        // '#' on the result screen goes on with the score kept.
        Driver.press('#');
        assertFalse(Engine.resultShown);
        assertEquals(5, Engine.currentScore);
        // The two cleared boards add one point each, from 5 to 7.
        Driver.clearBoard();
        Driver.clearBoard();
        assertEquals(7, Engine.currentScore);
        // a won level is won once a round
        assertFalse(Engine.resultShown);
    }

    @Test
    public void c_theSavedGameContinuesFromTheMainMenu() {
        // pause, main menu, yes: the game is saved
        Driver.press(Driver.RIGHT_SOFT);
        // Three downs reach the main-menu item of the pause menu, the first fire chooses it and
        // the second confirms yes.
        for (int i = 0; i < 3; i++) {
            Driver.press(Driver.DOWN);
        }
        Driver.press(Driver.FIRE);
        Driver.press(Driver.FIRE);
        Driver.waitForMainMenu();
        Driver.press(Driver.RIGHT);
        assertEquals("Continue", Driver.focusedLabel());
        Driver.press(Driver.FIRE);
        Driver.waitForPlay();
        assertEquals(0, Engine.gameMode);
        assertEquals(0, Engine.currentLevel);
        // The mode, the level and the score of 7 all come back from the save.
        assertEquals(7, Engine.currentScore);
    }

    @Test
    public void d_afterALostRoundTheLeftKeyGoesToTheMenu() {
        int wrong = 0;
        while (Driver.fits(wrong)) {
            wrong++;
        }
        Driver.press('1' + wrong);
        Driver.waitForResult();
        assertFalse(Engine.levelWon);
        // '*' after a lost round leads to the main menu, not back to play.
        Driver.press('*');
        Driver.waitForMainMenu();
    }
}
