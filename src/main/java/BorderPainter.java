/*
 * Paints a two-tone frame around a slot's bounds: a white band twice the border thickness, then a
 * black band of one thickness over its outer edge, leaving a white line inside a black one.
 */
import javax.microedition.lcdui.Graphics;

final class BorderPainter {
   public static void drawBorder(Graphics g, Slot slot) {
      int ox = slot.getCenter().getX();
      int oy = slot.getCenter().getY();
      int w = slot.getSize().getWidth();
      int h = slot.getSize().getHeight();
      int x = ox - (w >> 1);
      int y = oy - (h >> 1);
      int min = w < h ? w : h;
      // Thickness is an eighth of the shorter side; e.g. a 40 by 24 slot gives min 24, thickness 3
      // and a 6 pixel white band.
      int thickness = min >> 3;
      int doubleThickness = 2 * thickness;
      g.setColor(16777215);
      g.fillRect(x, y, w, doubleThickness);
      g.fillRect(x, y, doubleThickness, h);
      g.fillRect(x + w - doubleThickness, y, doubleThickness, h);
      g.fillRect(x, y + h - doubleThickness, w, doubleThickness);
      g.setColor(0);
      g.fillRect(x, y, w, thickness);
      g.fillRect(x, y, thickness, h);
      g.fillRect(x + w - thickness, y, thickness, h);
      g.fillRect(x, y + h - thickness, w, thickness);
   }
}
