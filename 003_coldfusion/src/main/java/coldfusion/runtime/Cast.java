package coldfusion.runtime;

import coldfusion.util.RB;

/**
 * CFML type conversions.
 */
public final class Cast {
   private Cast() {
   }

   /** yes/no, true/false (any case) and numbers (non-zero is true). */
   public static boolean _boolean(Object o) {
      if (o instanceof Boolean) {
         return (Boolean) o;
      }
      if (o instanceof Number) {
         return ((Number) o).doubleValue() != 0;
      }
      String s = o == null ? "" : o.toString().trim();
      if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true")) {
         return true;
      }
      if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")) {
         return false;
      }
      try {
         return Double.parseDouble(s) != 0;
      } catch (NumberFormatException e) {
         throw new BooleanConversionException(s);
      }
   }

   /** A value that is not a CFML boolean. */
   public static class BooleanConversionException extends ExpressionException {
      public final String value;

      public BooleanConversionException(String value) {
         super(RB.getString(Cast.class, "Cast.BooleanConversionException", value));
         this.value = value;
      }
   }
}
