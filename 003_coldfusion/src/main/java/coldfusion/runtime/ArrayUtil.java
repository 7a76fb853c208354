package coldfusion.runtime;

/**
 * CFML array functions.
 */
public final class ArrayUtil {
   private ArrayUtil() {
   }

   /** ArrayAppend: adds the value at the end. */
   public static boolean ArrayAppend(Array array, Object value) {
      return array.add(value);
   }
}
