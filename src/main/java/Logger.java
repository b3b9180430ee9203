/**
 * Prints messages to standard output as level name, class name tag and text, and drops any message
 * whose level is below the logger's threshold.
 */
final class Logger {
   private static final String[] levelNames = new String[4];
   private String tag;
   /**
    * The threshold starts at 2 (INFO), so debug calls (level 1) print nothing while info and error
    * (level 3) print.
    */
   private int level = 2;
   private StringBuffer buffer = new StringBuffer();

   public Logger(Class cls) {
      this.tag = cls.getName();
   }

   final public void debug(String data) {
      this.write(1, data);
   }

   final public void error(String data) {
      this.write(3, data);
   }

   final public void info(String data) {
      this.write(2, data);
   }

   private boolean isEnabled(int reqLevel) {
      if (reqLevel >= this.level) {
         return true;
      } else {
         return false;
      }
   }

   private void write(int level, String data) {
      if (!this.isEnabled(level)) {
         return;
      } else {
         // The reused buffer is emptied first so text from the previous message does not carry
         // over.
         this.buffer.delete(0, this.buffer.length());
         this.buffer.append(levelNames[level]).append(" ").append(this.tag).append(": ").append(data);
         System.out.println(this.buffer.toString());
      }
   }

   static {
      levelNames[1] = "DEBUG";
      levelNames[2] = "INFO";
      levelNames[3] = "ERROR";
   }
}
