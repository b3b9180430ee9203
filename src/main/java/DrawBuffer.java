/*
 * Holds one off-screen image the size of the board. A scene is drawn into it through getGraphics
 * and then copied to the screen with draw. If the image could not be made, draw does nothing,
 * getGraphics returns null and hasImage is false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DrawBuffer {
      private Image image;

      public DrawBuffer(Size size) {
            createImage(size.getWidth(), size.getHeight());
      }

      private void createImage(int width, int height) {
            // Any exception or out-of-memory error leaves image null, because it is assigned only
            // on success and the constructor is the only caller.
            try {
                  image = ResourceLoader.create(width, height);
            } catch (Exception ex) {
            } catch (OutOfMemoryError ex) {
                  image = null;
            }
      }

      public final void draw(Graphics g, int x, int y) {
            if (image != null)
                  g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }
      public final Graphics getGraphics() {
            if (image != null)
                  return image.getGraphics();
            return null;
      }
    public final boolean hasImage() {
        if(image != null) {
            return true;
        } else {
            return false;
        }
    }
}
