/*
 * Walks one paused game through the pause-menu choices. The tests run in name order, so each
 * starts where the last one left off. Resume keeps the score of 1, restart sets it to 0, the hints
 * come back, the options change volume, vibration and difficulty, the main menu saves, and quit
 * saves and ends the loop thread. Setup starts the game, opens level 0 of mode 0, skips the hints
 * and clears one board. The local choose helper presses the pause key only when no menu is
 * showing, so it works from play and from inside a submenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu and each of its choices; quit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() {
        Driver.start(true);
        Driver.play(0, 0);
        Driver.skipHints();
        Driver.clearBoard();
    }

    /** Pauses, moves to the item with the label and chooses it. */
    static void choose(String label) {
        // menuGraph is null during play, so only then is the pause key pressed; inside an open
        // menu or question the label is chosen directly.
        if (Engine.menuGraph == null) {
            Driver.press(Driver.RIGHT_SOFT);
        }
        Driver.choose(label);
    }

    @Test
    public void a_resumeGoesOnWithTheSameScore() {
        Driver.press(Driver.RIGHT_SOFT);
        assertEquals(1, Engine.screenState);
        assertTrue(Engine.inPauseMenu);
        // the pause menu takes out its "more games" item each time it opens
        assertEquals(6, Engine.menuGraph[0][2]);
        choose("Resume");
        Driver.waitForPlay();
        // The score of 1 comes from the board cleared in setup.
        assertEquals(1, Engine.currentScore);
    }

    @Test
    public void b_restartStartsTheLevelAgain() {
        choose("Restart level");
        assertEquals(6, Engine.menuGraph[0][2]);
        choose("Yes");
        Driver.waitForPlay();
        // Confirming the restart drops the score back to 0.
        assertEquals(0, Engine.currentScore);
    }

    @Test
    public void c_theHintsComeAgain() {
        choose("Show hints");
        Driver.waitFor("the hint", new Driver.Condition() {
            public boolean holds() {
                return Engine.screenState == 12;
            }
        });
        Driver.skipHints();
    }

    @Test
    public void d_volumeVibrationAndDifficultyChangeAndApply() {
        choose("Options");
        choose("Volume");
        // Volume is 0 with the sound off at this point. One right press raises it by a step of 10,
        // turns the sound on, and passes the level on to SoundManager.
        assertEquals(0, Engine.soundVolume);
        assertFalse(Engine.soundOn);
        Driver.press(Driver.RIGHT);
        assertEquals(10, Engine.soundVolume);
        assertTrue(Engine.soundOn);
        assertEquals(10, SoundManager.volumeLevel);
        Driver.press(Driver.DOWN);
        boolean vibration = Engine.vibrationOn;
        Driver.press(Driver.RIGHT);
        assertEquals(!vibration, Engine.vibrationOn);
        Driver.press(Driver.DOWN);
        int difficulty = Engine.difficulty;
        Driver.press(Driver.LEFT);
        // Left steps the difficulty down and wraps: from 0 it gives (0 + 2) % 3 = 2.
        assertEquals((difficulty + 2) % 3, Engine.difficulty);
        // back resumes the game
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForPlay();
    }

    @Test
    public void e_mainMenuSavesTheGame() {
        // The restart left the score at 0, and this board raises it to 1, the value the saved game
        // must hold.
        Driver.clearBoard();
        choose("Main menu");
        choose("Yes");
        Driver.waitForMainMenu();
        // loadState with 3 reads the saved game back into Engine and returns true when the record
        // can be read, which restores the score of 1.
        assertTrue(Engine.loadState((byte) 3));
        assertEquals(1, Engine.currentScore);
    }

    @Test
    public void f_quitSavesAndEnds() {
        // The previous test left the game at the main menu, so a board is started again before
        // quitting.
        Driver.play(0, 0);
        choose("Quit");
        choose("Yes");
        Driver.waitFor("the game to end", new Driver.Condition() {
            public boolean holds() {
                return !Engine.loopThread.isAlive();
            }
        });
        assertTrue(Engine.loadState((byte) 3));
        // Quitting writes the options store as well as the saved game.
        assertTrue(ResourceLoader.recordExists(Driver.optionsStore));
    }
}
