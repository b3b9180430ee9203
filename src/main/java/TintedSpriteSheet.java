/**
 * Sprite sheet that builds every frame in every shade once at construction, so later
 * getTintedFrame calls return stored arrays instead of retinting. If that table cannot be
 * allocated it falls back to the base class tinting on each call.
 */
final class TintedSpriteSheet extends SpriteSheet {
   private int[][][] tintedFrames;

   public TintedSpriteSheet(String fileName, Shade[] tints) {
      this(fileName, 1, 1, tints);
   }

   public TintedSpriteSheet(String filename, int columns, int rows, Shade[] shades) {
      super(filename, columns, rows, shades);
      if (!this.isReady()) {
         return;
      } else {
         try {
            this.tintedFrames = new int[this.getFrameCount()][shades.length][this.getFrameWidth() * this.getFrameHeight()];

            for(int i = 0; i < this.getFrameCount(); ++i) {
               for(int j = 0; j < shades.length; ++j) {
                  // The base method returns its shared scratch array, so each result is copied
                  // before the next call overwrites it.
                  int[] tintedFrame = super.getTintedFrame(i, j);
                  System.arraycopy(tintedFrame, 0, this.tintedFrames[i][j], 0, tintedFrame.length);
               }
            }

         } catch (OutOfMemoryError e) {
            this.tintedFrames = null;
            return;
         }

         // Once the table is built, getTintedFrame no longer reaches the plain frames or scratch
         // buffer, so both are dropped.
         super.frameData = null;
         super.scratch = null;
      }
   }

   final public void release() {
      super.release();
      this.tintedFrames = null;
      super.ready = false;
   }

   final public int[] getTintedFrame(int frame, int tint) {
      return this.tintedFrames != null ? this.tintedFrames[frame][tint] : super.getTintedFrame(frame, tint);
   }
}
