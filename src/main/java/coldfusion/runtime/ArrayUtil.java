/*
 * ArrayAppend adds the value at the array's end and returns what add returns.
 */
package coldfusion.runtime;

/**
 * CFML array functions.
 */
public final class ArrayUtil {
   private ArrayUtil() {
   }

   public static boolean ArrayAppend(Array array, Object value) {
      return array.add(value);
   }
}
