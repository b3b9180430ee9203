/*
 * Gives a full-screen Canvas a fixed logical width of 240 and, except at physical heights 297 or
 * 260, a height of 320, with the real size available separately. fillAlphaRect blits a shared
 * 240x4 ARGB strip over the requested rectangle, clipped to the current clip. If there are two or
 * fewer alpha levels, or the blit throws, it draws an opaque fillRect instead.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas extends Canvas {
  /**
   * Strip buffer of at least 960 entries, reused while its length and first value still match.
   */
  static int[] pixels;

  public FullScreenCanvas() {
    setFullScreenMode(true);
  }

  public void paint(Graphics g) {
  }



  static final void fillAlphaRect(Graphics g, int x, int y, int fillWidth, int fillHeight, int color /* rgb only */, int alpha) {
    // stays 1 until the alpha blit succeeds; then the solid fallback fill is skipped
    int fallbackNeeded = 1;

    int tx = g.getTranslateX();
    int ty = g.getTranslateY();
    // Cancels the translation so the clip maths and drawRGB at x=0 share one origin; it is
    // restored at the end.
    g.translate( -tx, -ty);
    x += tx;
    y += ty;


    // one strip of 240x4 pixels
    int count = 240 * 4;
    try {
      if ( pixels != null && count < pixels.length ) {
        count = pixels.length;
      }



      // Example: alpha 0x80 with color 0x00FF00 gives 0x8000FF00.
      int argb = (alpha << 24) + color;

      int numAlphaLevels = Display.getDisplay( NET_Lizard.instance).numAlphaLevels();
      if (numAlphaLevels > 2  ) {



        // Refills only when the buffer is new, resized or holds another colour, judged by its
        // first element.
        if ( pixels == null || pixels.length != count || pixels[ 0] != argb) {
          if ( pixels == null || pixels.length != count ) {
            if ( pixels != null ) {
              pixels = null;
            }
            pixels = new int[count];
          }

          int[] data = pixels;
          for (int i = 0; i < data.length; i++) {
            data[i] = argb;
          }
        }

      int ow = g.getClipWidth();
      int oh = g.getClipHeight();
      int cx = g.getClipX();
      int cy = g.getClipY();

      int newX = x;
      int newY = y;
      // Example: x=-10 and width 50 with a clip starting at 0 give newX 0 and width 40.
      if ( newX < cx) {
        fillWidth -= cx - newX;
        x = newX = cx;
      }
      if ( newY < cy) {
        fillHeight -= cy - newY;
        y = newY = cy;
      }

      if ( newX + fillWidth > cx + ow) {
        fillWidth = cx + ow - newX;
      }
      if ( newY + fillHeight > cy + oh) {
        fillHeight = cy + oh - newY;
      }

    try {
      if ( fillWidth > 0 && fillHeight > 0) {
        g.setClip( newX, newY, fillWidth, fillHeight);

        // Each strip covers columns 0 to 239, and the clip trims it, including a last strip that
        // runs past the bottom.
        for ( int i = newY ; i < newY + fillHeight ; i += 4) {
          g.drawRGB( pixels, 0, 240, 0, i, 240, 4, true);
        }



      }
      fallbackNeeded = 0;
      } catch (Exception e) {
      }

      g.setClip( cx, cy, ow, oh);
      }
      } catch (Exception e) {
      }
      if ( fallbackNeeded == 1) {
        try {
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, fillWidth, fillHeight);
        g.setColor( oldColor);
        }
        catch (Exception e) {
        }
      }



    g.translate( tx, ty);

  }

  public int getHeight() {
    int i;

    // Any height other than 297 or 260 is reported as 320.
    if ((i = super.getHeight()) == 297) {
      return i;
    } else if (i == 260) {
      return i;
    } else {
      return 320;
    }
  }

  public final int getScreenHeight() {
    return super.getHeight();
  }

  public int getWidth() {
    return 240;
  }

  public final int getScreenWidth() {
    return super.getWidth();
  }

  final static int identity(final int i) {
    return i;
  }
}
