/**
 * Base for objects identified by an integer id: two features are equal only when their runtime
 * classes and their ids both match, so subclasses with the same id stay distinct; hashCode depends
 * on the id alone, which keeps it consistent with equals.
 */
abstract class Feature {
   protected int id;

   public Feature(int id) {
      this.id = id;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other == null) {
         return false;
      } else if (this.getClass() != other.getClass()) {
         return false;
      } else {
         Feature feature = (Feature)other;
         if (this.id != feature.id) {
            return false;
         } else {
            return true;
         }
      }
   }

   final public int getId() {
      return this.id;
   }

   public int hashCode() {
      return 31 + this.id;
   }

   public String toString() {
      StringBuffer result = new StringBuffer();
      result.append("Feature [id=");
      result.append(this.id);
      result.append("]");
      return result.toString();
   }
}
