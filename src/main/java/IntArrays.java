/*
 * Sorts and shuffles int arrays in place and formats them for logging, using one time-seeded
 * Random.
 */
import java.util.Random;

final class IntArrays {
      private static Random random;
      static
      {
            random = new Random(System.currentTimeMillis());
      }

      /**
       * Hoare-style partition around the middle element; returns the first index of the right
       * part, with every element left of it no greater than the pivot.
       */
      private static int partition(int[] a, int lo, int hi) {
            int i = lo;
            int j = hi;
            int pivot = a[(lo + hi) / 2];
            while (i <= j) {
                  for (; a[i] < pivot; i++);
                  for (; a[j] > pivot; j--);
                  if (i <= j) {
                        int tmp = a[i];
                        a[i] = a[j];
                        a[j] = tmp;
                        i++;
                        j--;
                  }
            }
            return i;
      }

      private static void quickSort(int[] a, int lo, int hi) {
            int index = partition(a, lo, hi);
            if (lo < index - 1)
                  quickSort(a, lo, index - 1);
            if (index < hi)
                  quickSort(a, index, hi);
      }

      /**
       * Swaps each position i with a random position in 0..i, so any element can end up anywhere.
       */
      public static void shuffle(int[] a) {
            for (int i = 0, max = a.length; i < max; i++) {
                  int chosen;
                  if ((chosen = random.nextInt(i + 1)) != i) {
                        int tmp = a[chosen];
                        a[chosen] = a[i];
                        a[i] = tmp;
                  }
            }
      }

      public static void sort(int[] a) {
            sortRange(a, 0, a.length);
      }

      /**
       * Ranges of fewer than 7 elements use insertion sort; larger ones use quicksort over offset
       * to offset+size-1.
       */
      private static void sortRange(int[] a, int offset, int size) {
            if (size < 7) {
                  for (int i = offset; i < size + offset; i++)
                        for (int j = i; j > offset && a[j - 1] > a[j]; j--)
                              swap(a, j, j - 1);
            } else
                  quickSort(a, offset, offset + size - 1);
      }

      private static void swap(int a[], int i, int j) {
            int T = a[i];
            a[i] = a[j];
            a[j] = T;
      }

      /**
       * Formats an array as [a, b, c], so {3, 7} becomes "[3, 7]"; null gives "null" and an empty
       * array gives "[]".
       */
      public static String arrayToString(int[] array) {
            if (array == null)
                  return "null";
            int max = array.length - 1;
            if (max == -1)
                  return "[]";
            StringBuffer b = new StringBuffer();
            b.append('[');
            int i = 0;
            do {
                  b.append(array[i]);
                  if (i == max)
                        return b.append(']').toString();
                  b.append(", ");
                  i++;
            } while (true);
      }
}
