/*
 * Keeps a whole tile grid image and draws one tile by clipping the graphics context to the tile's
 * screen rectangle and drawing the full image shifted by the tile's position in the sheet. The
 * constructor loads the image and precomputes each tile's top-left pixel offset; if loading fails
 * the image stays null and drawTile does nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileSheet {
   private int columns;
   private int[][] offsets;
   private Image image;
   private static Logger log;
   private int rows;
   private int tileHeight;
   private int tileWidth;
   private int tileCount;

   public TileSheet(String path, int columns, int rows) {
      this.columns = columns;
      this.rows = rows;
      this.tileCount = columns * rows;
      this.loadImage(path);
   }

   final public void unload() {
      this.image = null;
      this.offsets = null;
   }

   final public void drawTile(Graphics g, int tile, int x, int y, int anchor) {
      if (!this.isLoaded()) {
         return;
      } else if (tile < 0 || tile >= this.tileCount) {
         return;
      }

      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      int w = this.tileWidth;
      int h = this.tileHeight;
      int dx = x;
      int dy = y;
      // Using HCENTER
      if ((anchor & Graphics.HCENTER) != 0) {
         dx -= w >> 1;
      }
      // Using RIGHT
      if ((anchor & Graphics.RIGHT) != 0) {
         dx -= w;
      }
      //Using VCENTER
      if ((anchor & Graphics.VCENTER) != 0) {
         dy -= h >> 1;
      }
      // Using BOTTOM
      if ((anchor & Graphics.BOTTOM) != 0) {
         dy -= h;
      }
      // A tile wholly outside the current clip draws nothing and leaves the clip untouched.
      if (dx >= (cx + cw) || dy >= (cy + ch) || (dx + w) < cx || (dy + h) < cy) {
         return;
      }
      // crop start
      if (dx < cx) {
         w -= (cx - dx);
         dx = cx;
      }
      if (dy < cy) {
         h -= (cy - dy);
         dy = cy;
      }
      if ((dx + w) > (cx + cw)) {
         w = cx + cw - dx;
      }
      if ((dy + h) > (cy + ch)) {
         h = cy + ch - dy;
      }

      // crop finish
      if (w > 0 && h > 0) {
         g.setClip(dx, dy, w, h);
         g.drawImage(this.image, dx - this.offsets[tile][0], dy - this.offsets[tile][1], Graphics.TOP | Graphics.LEFT);
      }

      // Restores the caller's clip, which setClip above replaced.
      g.setClip(cx, cy, cw, ch);
   }

   final public int getTileHeight() {
      return this.tileHeight;
   }

   final public int getTileWidth() {
      return this.tileWidth;
   }

   final public boolean isLoaded() {
      return this.image != null ? true : false;
   }

   private void loadImage(String path) {
      int row = 0;

      try {
         this.image = ResourceLoader.loadImage(path);
      } catch (Exception e) {
         log.error("Cann't load file=" + path);
         return;
      } catch (OutOfMemoryError e) {
         log.info("Cann't load file=" + path);
         return;
      }

      if (this.image == null) {
         return;
      } else {
         this.tileHeight = this.image.getHeight() / this.rows;
         this.tileWidth = this.image.getWidth() / this.columns;
         this.offsets = new int[this.tileCount][2];
         int y = 0;
         int index = 0;

         // Tiles are numbered row by row, so index is row times columns plus col; with 4 columns
         // of 16 by 16 tiles, tile 6 has offset 32,16.
         for(row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.columns; ++col) {
               this.offsets[index][0] = col * this.tileWidth;
               this.offsets[index][1] = y;
               ++index;
            }

            y += this.tileHeight;
         }

      }
   }

   static {
      log = new Logger(TileSheet.class);
   }
}
