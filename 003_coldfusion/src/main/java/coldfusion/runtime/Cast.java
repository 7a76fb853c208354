package coldfusion.runtime;

/**
 * CFML conversions.
 */
public final class Cast {
   private Cast() {
   }

   /** yes/no, true/false (any case) or a number (non-zero is true); anything else is an error. */
   public static boolean _boolean(String value) {
      String v = value == null ? "" : value.trim();
      if (v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true")) {
         return true;
      }
      if (v.equalsIgnoreCase("no") || v.equalsIgnoreCase("false")) {
         return false;
      }
      try {
         return Double.parseDouble(v) != 0;
      } catch (NumberFormatException e) {
         throw new ApplicationException("The value \"" + value + "\" cannot be converted to a boolean.");
      }
   }
}
