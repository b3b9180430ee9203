/*
 * Checks SoundManager in one game started with Driver.start(true). The menu plays the track that
 * Engine.musicIndex selects, and opening a fitting box switches to track 4. Turning the volume
 * down from the pause menu leaves SoundManager.players null, and a box opened afterwards in play
 * leaves it null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Music and the pick effect go through SoundManager; sound off silences them. */
public class SoundTest {
    @BeforeClass
    public static void start() {
        Driver.start(true);
    }

    @Test
    public void musicAndThePickEffectPlayUntilTheSoundIsOff() {
        assertEquals(Engine.musicIndex, SoundManager.currentTrack);
        assertTrue(SoundManager.isPlaying());
        Driver.play(0, 0);
        Driver.skipHints();
        int i = 0;
        while (!Driver.fits(i)) {
            i++;
        }
        Driver.press('1' + i);
        assertEquals(4, SoundManager.currentTrack);
        // volume 10 steps round to 0: the sound is off
        Driver.press(Driver.RIGHT_SOFT);
        // Down is pressed until the focused item has id 7, whose right press below changes the
        // volume, so the test does not depend on item order.
        while (Engine.getItemId(Engine.focusedIndex) != 7) {
            Driver.press(Driver.DOWN);
        }
        Driver.press(Driver.FIRE);
        Driver.press(Driver.RIGHT);
        assertEquals(0, Engine.soundVolume);
        // players is null once the sound is off.
        assertNull(SoundManager.players);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForPlay();
        // The other of boxes 0 and 1 is opened, to try the pick effect again with the sound off.
        Driver.press('1' + (i == 0 ? 1 : 0));
        assertNull(SoundManager.players);
    }
}
