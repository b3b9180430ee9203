import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's text font. It draws with a system font, in white, and places the text itself for
 * every anchor, VCENTER included, which Graphics.drawString refuses.
 */
final class BitmapFont {
    /** Glyph data of a bitmap font; a system font has none. */
    Image glyphs;
    /** Extra pixels between lines. */
    int lineSpacing;
    private Font font;

    BitmapFont(Font font) {
        this.font = font;
        this.lineSpacing = font.getHeight() >> 3;
    }

    /** A font for the named face and size; without font files it is the default system font. */
    static BitmapFont create(String face, String size) {
        return new BitmapFont(Font.getDefaultFont());
    }

    int getHeight() {
        return font.getHeight();
    }

    int stringWidth(String text) {
        return font.stringWidth(text);
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Prepares the glyphs of a text; a system font draws any text without preparing it. */
    void setText(String text) {
    }
}
