/*
 * Produces random ints over inclusive ranges from one time-seeded Random and logs invalid
 * requests.
 */
import java.util.Random;

class RandomUtil {
      static Class classCache;
      private static Logger log;
      private static Random random;

      static Class loadClass(String s) {
            try {
                  return Class.forName(s);
            } catch (ClassNotFoundException classnotfoundexception) {
                  throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
      }

      /**
       * Both ends are inclusive: min 1 and max 4 call nextInt(4), which yields 0 to 3, giving 1 to
       * 4.
       */
      public static int randomInt(int min, int max) {
            return min + random.nextInt(max - min + 1);
      }

      /**
       * Fills min..max, shuffles it and keeps the first size values, so the results are distinct.
       * For min 0 and max 8 there are 9 candidates; asking for more logs an error and throws
       * IllegalArgumentException.
       */
      public static int[] uniqueRandomInts(int min, int max, int size) {
            int count = max - min + 1;
            if (size > count) {
                  log.error((new StringBuffer())
                        .append("Cann't maintain unical values from ")
                        .append(min).append(" to ").append(max)
                        .append(" for size=").append(size)
                        .toString());
                  throw new IllegalArgumentException();
            }
            int temp[] = new int[count];
            for (int i = 0; i < count; i++)
                  temp[i] = min + i;

            IntArrays.shuffle(temp);
            int result[] = new int[size];
            System.arraycopy(temp, 0, result, 0, size);
            return result;
      }

      static {
            log = new Logger(classCache == null ? (RandomUtil.classCache = loadClass("RandomUtil")) : RandomUtil.classCache);
            random = new Random(System.currentTimeMillis());
      }
}
