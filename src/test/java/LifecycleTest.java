/*
 * Drives one running game through the shared Driver. The class setup starts it, opens level 0 of
 * mode 0 and skips the hints, and the tests run in name order, so the pause check runs on a live
 * board before the screen-size check. The first test hides and shows the canvas and watches
 * resumeState go from 1 to 2 and back to 0. The second swaps the emulated display for a landscape
 * rectangle, checks a sampled pixel and the orientation lines, and then restores the size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Hiding pauses the game and showing it resumes; a rotated screen is refused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {
    @BeforeClass
    public static void start() {
        Driver.start(true);
        Driver.play(0, 0);
        Driver.skipHints();
    }

    @Test
    public void a_hidingPausesTheGameAndShowingResumesIt() {
        // hideNotify is the MIDP callback for the canvas leaving the screen. The pause menu comes
        // up on the game loop, so the test polls for it instead of asserting at once.
        Driver.engine.hideNotify();
        Driver.waitFor("the pause menu", new Driver.Condition() {
            public boolean holds() {
                return Engine.screenState == 1 && Engine.menuGraph != null;
            }
        });
        assertTrue(Engine.inPauseMenu);
        assertEquals(1, Engine.resumeState);
        // showNotify alone does not restart play: resumeState becomes 2, and only the right soft
        // key resumes, which brings it back to 0.
        Driver.engine.showNotify();
        assertEquals(2, Engine.resumeState);
        Driver.press(Driver.RIGHT_SOFT);
        Driver.waitForPlay();
        assertEquals(0, Engine.resumeState);
    }

    @Test
    public void b_aRotatedScreenShowsTheOrientationMessage() {
        // The emulator display is cast to its J2SE class to reach the setters for both rectangles,
        // and the originals are kept for the finally block.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle screen = display.getDisplayRectangle();
        Rectangle paintable = display.getDisplayPaintable();
        // the board's backdrop is drawn beside the board
        assertEquals(8760, Driver.pixel(4, 200));
        display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        display.setDisplayPaintable(new Rectangle(0, 0, 320, 240));
        // sizeChanged tells the running canvas about the new size, as a turned device would.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        // The restore is in finally so that a failed assertion does not leave the wide screen
        // behind.
        try {
            assertEquals(0, Driver.pixel(4, 200));
            assertTrue(Driver.engine.orientationLines.length > 0);
        } finally {
            display.setDisplayRectangle(screen);
            display.setDisplayPaintable(paintable);
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        }
        // The backdrop pixel comes back once the original size is restored.
        assertEquals(8760, Driver.pixel(4, 200));
    }
}
