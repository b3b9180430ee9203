/**
 * Immutable pair of integer x and y coordinates with read-only accessors.
 */
final class Point {
   private int x;
   private int y;

   public Point(int x, int y) {
      this.x = x;
      this.y = y;
   }

   final public int getX() {
      return this.x;
   }

   final public int getY() {
      return this.y;
   }
}
