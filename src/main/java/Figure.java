/**
 * Feature subclass built only through create; count reports the six entries of the ids table,
 * while create accepts any id without checking it against that table.
 */
final class Figure extends Feature {
   private static final int[] ids = new int[]{0, 1, 2, 3, 4, 5};

   private Figure(int id) {
      super(id);
   }

   public static int count() {
      return ids.length;
   }

   public static Figure create(int id) {
      return new Figure(id);
   }

   final public String toString() {
      StringBuffer result = new StringBuffer();
      result.append("Figure [id=");
      result.append(this.id);
      result.append("]");
      return result.toString();
   }
}
