/*
 * Checks what the options record holds across a restart, in one game started with
 * Driver.start(false). The first test writes a record of another size through ResourceLoader. It
 * expects loadState(0) to refuse it, put the defaults in place and write them back, so a second
 * load succeeds. The second test plays and wins a level, changes the options and quits. It then
 * resets the Engine fields and runs the first two loading steps to show that they read progress
 * and options back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Progress and options survive a restart. */
public class SavedTest {
    @BeforeClass
    public static void start() {
        Driver.start(false);
    }

    @Test
    public void aRecordOfAnotherSizeGivesTheDefaults() {
        ResourceLoader.openWrite(3);
        ResourceLoader.writeBytes(ResourceLoader.encodeInt(-2));
        ResourceLoader.writeBytes(ResourceLoader.encodeBool(true));
        ResourceLoader.commitRecord(Driver.optionsStore);
        // Reading the record back directly shows that the write took place, so the false below
        // comes from the record's size, not from a failed write.
        assertTrue(ResourceLoader.openRead(Driver.optionsStore, 3));
        assertTrue(ResourceLoader.readBool());
        assertEquals(-2, ResourceLoader.readInt(1));
        // A value other than the default goes in first, so the reset to 1 can be seen.
        Engine.unlockLimit[1] = 5;
        assertFalse(Engine.loadState((byte) 0));
        assertEquals(1, Engine.unlockLimit[1]);
        // the defaults are written back at the size the start reads
        assertTrue(Engine.loadState((byte) 0));
    }

    @Test
    public void progressAndOptionsAreReadBackAtTheStart() {
        // a won level, then the options page: volume 1, vibration off, difficulty 2, and quit
        Driver.play(0, 0);
        Driver.skipHints();
        Driver.winLevel();
        Driver.press(Driver.LEFT_SOFT);
        Driver.waitForMainMenu();
        // Two rights and fire open Options. Right raises the volume, down and right turn vibration
        // off, and down and left step the difficulty down to 2.
        Driver.press(Driver.RIGHT);
        Driver.press(Driver.RIGHT);
        Driver.press(Driver.FIRE);
        Driver.press(Driver.RIGHT);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.RIGHT);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.LEFT);
        // The first right soft key leaves Options and the second opens the quit question, where up
        // moves to Yes and fire confirms.
        Driver.press(Driver.RIGHT_SOFT);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        Driver.waitFor("the game to end", new Driver.Condition() {
            public boolean holds() {
                return !Engine.loopThread.isAlive();
            }
        });
        // the start reads the options back in its first loading steps
        Engine.unlockLimit = new int[2];
        // These values differ from the saved ones, so the asserts below see what the loading steps
        // read, not what was left in memory.
        Engine.playedLevels = new boolean[2][12];
        Engine.soundVolume = 0;
        Engine.vibrationOn = true;
        Engine.difficulty = 0;
        // Steps 0 and 1 are the loading steps that read progress and options back.
        for (int step = 0; step < 2; step++) {
            Engine.onLoadStep(step);
        }
        assertEquals(2, Engine.unlockLimit[0]);
        assertTrue(Engine.playedLevels[0][0]);
        assertEquals(10, Engine.soundVolume);
        assertFalse(Engine.vibrationOn);
        assertEquals(2, Engine.difficulty);
    }
}
