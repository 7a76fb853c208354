package coldfusion.runtime;

import java.util.Date;

/**
 * CFML type conversions.
 */
public final class Cast {
   private Cast() {
   }

   /** yes/no, true/false and numbers (non-zero is true). */
   public static boolean _boolean(Object value) {
      if (value instanceof Boolean) {
         return (Boolean) value;
      }
      if (value instanceof Number) {
         return ((Number) value).doubleValue() != 0;
      }
      if (!(value instanceof String)) {
         throw new BooleanConversionException(value);
      }
      String s = ((String) value).trim();
      if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true")) {
         return true;
      }
      if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")) {
         return false;
      }
      try {
         return Double.parseDouble(s) != 0;
      } catch (NumberFormatException e) {
         throw new BooleanStringConversionException(s);
      }
   }

   public static String _String(Object value) {
      if (value == null) {
         return "";
      }
      if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite()) {
         return String.valueOf(((Double) value).longValue());
      }
      return value.toString();
   }

   /** A date, or a number (or numeric string) of seconds since 1970, as JWT NumericDate. */
   public static Date _Date(Object value) {
      if (value instanceof Date) {
         return (Date) value;
      }
      try {
         double seconds = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(_String(value).trim());
         return new OleDateTime((long) (seconds * 1000));
      } catch (NumberFormatException e) {
         throw new ExpressionException("The value " + value + " cannot be converted to a date.");
      }
   }

   /** A value that is not a string cannot be read as a boolean. */
   public static class BooleanConversionException extends ExpressionException {
      public BooleanConversionException(Object value) {
         super("The value " + value + " cannot be converted to a boolean.");
      }
   }

   /** A string that is not yes/no, true/false or a number. */
   public static class BooleanStringConversionException extends ExpressionException {
      public BooleanStringConversionException(String value) {
         super("The value \"" + value + "\" cannot be converted to a boolean.");
      }
   }
}
