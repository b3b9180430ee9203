/*
 * Loads an image split into a grid of equal frames, keeps each frame's pixels in its own ARGB
 * array, and draws a frame after shifting its colour channels by a chosen shade. All loading
 * happens in the constructor; if it fails, ready stays false and drawFrame returns without
 * drawing. Tinting writes into one shared scratch array that getTintedFrame returns, so its
 * contents change on the next call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
   private Shade[] tints;
   private int columns;
   protected int[][] frameData;
   protected boolean ready;
   private static Logger log;
   private int rows;
   protected int[] scratch;
   private int frameHeight;
   private int frameWidth;
   private int frameCount;

   public SpriteSheet(String filename, int columns, int rows, Shade[] shades) {
      this.ready = false;
      this.columns = columns;
      this.rows = rows;
      this.tints = shades;
      this.frameCount = columns * rows;
      this.loadImage(filename);
   }

   public void release() {
      this.frameData = null;
      this.scratch = null;
      this.tints = null;
      this.ready = false;
   }

   final public void drawFrame(Graphics g, int frame, int tint, int x, int y, boolean processAlpha) {
      if (frame < 0) {
         return;
      } else if (!this.isReady()) {
         return;
      } else {
         // drawRGB reads the frame with a scan length equal to the frame width, one frame row per
         // screen row; only negative frame indexes are filtered here.
         g.drawRGB(this.getTintedFrame(frame, tint), 0, this.getFrameWidth(), x, y, this.getFrameWidth(), this.getFrameHeight(), processAlpha);
      }
   }

   final public void drawFrame(Graphics g, int frameIndex, int tint, int x, int y) {
      this.drawFrame(g, frameIndex, tint, x, y, true);
   }

   final public void drawFrame(Graphics g, int tint, int x, int y) {
      this.drawFrame(g, 0, tint, x, y, true);
   }

   public int[] getTintedFrame(int frameIndex, int tint) {
      // Starts from a fresh copy of the stored frame so tints never build up across calls.
      System.arraycopy(this.frameData[frameIndex], 0, this.scratch, 0, this.scratch.length);
      if (this.tints == null) {
         return this.scratch;
      } else {
         Shade shade = this.tints[tint];
         int a = 0;
         int r = 0;
         int g = 0;
         int b = 0;

         for(int p = this.scratch.length - 1; p >= 0; --p) {
            // Zero pixels, fully transparent black, are skipped so transparent areas stay
            // unchanged by the tint.
            if (this.scratch[p] != 0) {
               a = (this.scratch[p] & -16777216) >> 24;
               r = (this.scratch[p] & 16711680) >> 16;
               g = (this.scratch[p] & 0xff00) >> 8;
               b = this.scratch[p] & 255;
               // Each channel gets the shade's offset and is clamped to 0..255; e.g. red 250 plus
               // 20 gives 270, stored as 255, while 10 minus 30 becomes 0.
               r += shade.getRed();
               if (r < 0) {
                  r = 0;
               }

               if (r > 255) {
                  r = 255;
               }

               g += shade.getGreen();
               if (g < 0) {
                  g = 0;
               }

               if (g > 255) {
                  g = 255;
               }

               b += shade.getBlue();
               if (b < 0) {
                  b = 0;
               }

               if (b > 255) {
                  b = 255;
               }

               // Alpha goes back into the top byte unchanged.
               this.scratch[p] = (a << 24) + (r << 16) + (g << 8) + b;
            }
         }

         return this.scratch;
      }
   }

   final public int getFrameHeight() {
      return this.frameHeight;
   }

   final public int getFrameWidth() {
      return this.frameWidth;
   }

   final public int getFrameCount() {
      return this.frameCount;
   }

   final public boolean isReady() {
      return this.ready;
   }

   private void loadImage(String filename) {
      int x = 0;
      Image image = null;

      try {
         image = ResourceLoader.loadImage(filename);
      } catch (Exception e) {
         log.error("Cann't load file=" + filename);
         return;
      } catch (OutOfMemoryError e) {
         log.info("Cann't load file=" + filename);
         return;
      }

      if (image == null) {
         return;
      } else {
         // Integer division drops leftover pixels at the right or bottom edge; e.g. a 96 by 64
         // image in 3 columns and 2 rows gives 32 by 32 frames.
         this.frameWidth = image.getWidth() / this.columns;
         this.frameHeight = image.getHeight() / this.rows;

         try {
            this.frameData = new int[this.frameCount][this.frameWidth * this.frameHeight];

            // frames are read row by row, side by side within a row
            int y = 0;
            for(int t = 0; t < this.frameCount; ++t) {
               image.getRGB(this.frameData[t], 0, this.frameWidth, x, y, this.frameWidth, this.frameHeight);
               x += this.frameWidth;
               // After each full row of columns, x returns to 0 and y moves down one frame height;
               // with 3 columns this happens after frames 2 and 5.
               if ((t + 1) % this.columns == 0) {
                  x = 0;
                  y += this.frameHeight;
               }
            }

            this.scratch = new int[this.frameWidth * this.frameHeight];
            // Ready is set only after every frame and the scratch buffer exist, so a failed
            // allocation leaves the sheet not ready rather than partly filled.
            this.ready = true;
         } catch (OutOfMemoryError e) {
            log.info("Cann't allocate constructor or sprite arrays for file=" + filename);
            this.frameData = null;
            this.scratch = null;
            return;
         }
      }
   }

   static {
      log = new Logger(SpriteSheet.class);
   }
}
