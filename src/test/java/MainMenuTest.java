import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, and the main menu with keys, taps and soft keys, quit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void start() {
        Driver.start(true);
    }

    @Test
    public void a_startShowsTheIntroAndLoadingScreensThenTheMainMenu() {
        // 19 and 15: the intro; 13: the notice; 5: loading; 12: the sound question
        assertTrue(Driver.startScreens.toString(), Driver.startScreens.toString().matches("0 19 15 13 15 5 12 .*"));
        assertEquals(0, Engine.currentNode);
        assertEquals("New game", Driver.focusedLabel());
        assertTrue(Engine.soundOn);
    }

    @Test
    public void b_keysMoveThroughTheMainMenuAndChoose() {
        Driver.press(Driver.RIGHT);
        Driver.press(Driver.RIGHT);
        assertEquals("Options", Driver.focusedLabel());
        Driver.press(Driver.FIRE);
        assertEquals(17, Engine.currentNode);
        Driver.press(Driver.DOWN);
        assertEquals("Vibration", Driver.focusedLabel());
        Driver.press('#');
        assertEquals(0, Engine.currentNode);
    }

    @Test
    public void c_tapsAndSoftKeysChoose() {
        Driver.press(Driver.LEFT_SOFT);
        assertEquals(17, Engine.currentNode);
        int step = Engine.menuItemHeight + Engine.itemSpacing;
        // the third row of the options page: the difficulty, which a tap steps on
        int difficulty = Engine.difficulty;
        Driver.tap(Engine.itemBaseX + 4, Engine.listTop + 2 * step + 2);
        assertEquals(2, Engine.focusedIndex);
        assertEquals((difficulty + 1) % 3, Engine.difficulty);
        // the right soft key in the bottom right corner goes back
        Driver.tap(236, 316);
        assertEquals(0, Engine.currentNode);
    }

    @Test
    public void d_quitAsksFirstAndNoStays() {
        Driver.press(Driver.RIGHT_SOFT);
        assertEquals(3, Engine.currentNode);
        assertEquals("No", Driver.focusedLabel());
        Driver.press(Driver.FIRE);
        assertEquals(0, Engine.currentNode);
        Driver.press(Driver.RIGHT_SOFT);
        if (!"Yes".equals(Driver.focusedLabel())) {
            Driver.press(Driver.UP);
        }
        Driver.press(Driver.FIRE);
        Driver.waitFor("the game to end", new Driver.Condition() {
            public boolean holds() {
                return Engine.quitRequested && !Engine.loopThread.isAlive();
            }
        });
    }
}
