package coldfusion.monitor.util;

/**
 * Request checks shared with the monitor.
 */
public final class CommonUtil {
   private CommonUtil() {
   }

   /** Whether a parameter has no name (such as "=x" in a query string). */
   public static boolean checkNullKey(String name) {
      // Whitespace-only names count as missing, since the name is trimmed first.
      return name == null || name.trim().isEmpty();
   }
}
