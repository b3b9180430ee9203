import javax.microedition.lcdui.Graphics;

final class BorderPainter {
   public static void drawBorder(Graphics g, Slot slot) {
      int ox = slot.getHandler().getX();
      int oy = slot.getHandler().getY();
      int w = slot.getTarget().getWidth();
      int h = slot.getTarget().getHeight();
      int x = ox - (w >> 1);
      int y = oy - (h >> 1);
      int min = w < h ? w : h;
      int size = min >> 3;
      int double_size = 2 * size;
      g.setColor(16777215);
      g.fillRect(x, y, w, double_size);
      g.fillRect(x, y, double_size, h);
      g.fillRect(x + w - double_size, y, double_size, h);
      g.fillRect(x, y + h - double_size, w, double_size);
      g.setColor(0);
      g.fillRect(x, y, w, size);
      g.fillRect(x, y, size, h);
      g.fillRect(x + w - size, y, size, h);
      g.fillRect(x, y + h - size, w, size);
   }
}
