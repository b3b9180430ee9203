/*
 * Checks the text pages reached from the main menu in one game started with Driver.start(false).
 * Help scrolls on down and closes on fire, about closes on the left soft key, and the more-games
 * item sends an address to the emulator host. Both a_ tests run before b_ and c_ under name
 * ordering, and the wrap test calls ResourceLoader directly using the loaded fonts. The last test
 * registers a message listener to catch what the host is asked to open, then hides and shows the
 * canvas and waits past the timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The help and about pages, and more games through the host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    @BeforeClass
    public static void start() {
        Driver.start(false);
    }

    @Test
    public void a_helpScrollsAndCloses() {
        Driver.choose("Help");
        assertEquals(12, Engine.screenState);
        assertEquals("Help", Engine.labels[0]);
        // The offset is compared to its old value, not to a fixed step, so the scroll amount per
        // key may change.
        int scroll = Engine.scrollFixed;
        Driver.press(Driver.DOWN);
        assertTrue(Engine.scrollFixed != scroll);
        Driver.press(Driver.FIRE);
        assertEquals(1, Engine.screenState);
    }

    @Test
    public void a_textsWrapToTheWidthAndKeepTheirEmptyLines() {
        BitmapFont font = Engine.fonts[0];
        // The width is that of "one two", so "one two three" breaks after "two". "\r\n\n" gives
        // one break and one empty line, which makes lines[2] empty and leaves the zeros line as
        // lines[3], unbroken. The sixteen letters with no space are cut into several lines, and
        // each is checked below to fit.
        String[] lines = ResourceLoader.wrap("one two three\r\n\n00000 00000 00000 00000\nabcdefghijklmnop", font, font.stringWidth("one two"), true);
        assertEquals("one two", lines[0]);
        assertEquals("three", lines[1]);
        assertEquals("", lines[2]);
        assertEquals("00000 00000 00000 00000", lines[3]);
        for (int i = 4; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= font.stringWidth("one two"));
        }
        // More than five lines means the unspaced word was split into at least two lines from
        // lines[4] on.
        assertTrue(lines.length > 5);
        // A missing resource gives null, not an empty array.
        assertEquals(null, ResourceLoader.readStrings("missing.txt"));
    }

    @Test
    public void b_aboutShowsAndCloses() {
        Driver.choose("About");
        assertTrue(Engine.showingAbout);
        assertEquals("About", Engine.labels[0]);
        // About closes on the left soft key, while help closes on fire.
        Driver.press(Driver.LEFT_SOFT);
        assertFalse(Engine.showingAbout);
        assertEquals(1, Engine.screenState);
    }

    @Test
    public void c_moreGamesOpensTheAddressThroughTheHost() {
        // The listener fills this buffer whenever the host shows its message, so the wait below
        // polls its length.
        final StringBuffer asked = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                asked.append(text);
            }
        });
        Driver.choose("More games");
        Driver.waitFor("the host", new Driver.Condition() {
            public boolean holds() {
                return asked.length() > 0;
            }
        });
        assertTrue(asked.toString(), asked.toString().endsWith("http://localhost/"));
        // the host's browser takes the screen before the time is up, so the game goes on
        Driver.engine.hideNotify();
        Driver.engine.showNotify();
        // Waiting timeoutMs plus half a second makes sure the timeout has passed before the loop
        // thread and the menu state are checked.
        Driver.pause(Engine.timeoutMs + 500);
        assertTrue(Engine.loopThread.isAlive());
        assertEquals(1, Engine.screenState);
    }
}
