/**
 * Immutable width and height pair with a bracketed text form; e.g. width 10 and height 4 print as
 * Size [width=10, height=4].
 */
final class Size {
   private int height = 0;
   private int width = 0;

   public Size(int width, int height) {
      this.width = width;
      this.height = height;
   }

   /**
    * Leaves both dimensions at zero.
    */
   public Size() {
   }

   final public int getHeight() {
      return this.height;
   }

   final public int getWidth() {
      return this.width;
   }

   final public String toString() {
      StringBuffer result = new StringBuffer();
      result.append("Size [");
      result.append("width=");
      result.append(this.width);
      result.append(", ");
      result.append("height=");
      result.append(this.height);
      result.append("]");
      return result.toString();
   }
}
