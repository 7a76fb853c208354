package coldfusion.runtime;

import coldfusion.util.RB;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.w3c.dom.Node;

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
         // NaN != 0 is true, so NaN counts as true.
         return ((Number) value).doubleValue() != 0;
      }
      // null and any other type fail here; a null is reported as "null".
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
         // Numeric strings: "0.0" is false and "2" is true. "NaN" and "Infinity" parse and are
         // true. "" fails.
         return Double.parseDouble(s) != 0;
      } catch (NumberFormatException e) {
         throw new BooleanConversionException(s);
      }
   }

   /** As {@link #_boolean(Object)}, giving the fallback for a value that is not a boolean. */
   public static boolean _boolean(Object value, boolean fallback) {
      // Both conversion exceptions extend ExpressionException, so every failed conversion falls
      // back here.
      try {
         return _boolean(value);
      } catch (ExpressionException e) {
         return fallback;
      }
   }

   public static String _String(Object value, boolean allowNull) {
      // With allowNull false, a null becomes the text "null".
      return value == null && allowNull ? "" : String.valueOf(value);
   }

   public static int _int(Object value) {
      if (value instanceof Number) {
         // intValue truncates. Past the int range a Long wraps and a Double saturates.
         return ((Number) value).intValue();
      }
      try {
         // The cast truncates toward zero and saturates: "2.9" gives 2, "-2.9" gives -2, "1e10"
         // gives Integer.MAX_VALUE and "NaN" gives 0. A null fails as "null".
         return (int) Double.parseDouble(String.valueOf(value).trim());
      } catch (NumberFormatException e) {
         throw new NumberConversionException(value);
      }
   }

   public static double _double(String value, boolean allowEmpty, boolean locale) {
      try {
         // A null throws NullPointerException at trim, caught below. Blank text fails to parse.
         // Both become NumberConversionException.
         return Double.parseDouble(value.trim());
      } catch (NumberFormatException | NullPointerException e) {
         throw new NumberConversionException(value);
      }
   }

   public static String _String(Object value) {
      if (value == null) {
         return "";
      }
      // Whole doubles print without ".0": 3.0 gives "3" and -0.0 gives "0". NaN fails the equality
      // and prints "NaN". Infinities print as "Infinity".
      if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !((Double) value).isInfinite()) {
         return String.valueOf(((Double) value).longValue());
      }
      return value.toString();
   }

   /**
    * A date; a number (or numeric string) of seconds since 1970, as JWT NumericDate; or an ISO date
    * or date-time, with or without an offset.
    */
   public static Date _Date(Object value) {
      if (value instanceof Date) {
         return (Date) value;
      }
      // null becomes "", which fails every parse below and ends in ExpressionException.
      String s = _String(value).trim();
      try {
         // Seconds, not milliseconds: 1.5 gives 1500 ms after the epoch. Anything below a
         // millisecond is cut off.
         double seconds = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(s);
         return new OleDateTime((long) (seconds * 1000));
      } catch (NumberFormatException e) {
         // not a number: an ISO date
      }
      try {
         // Each parser accepts only its own form, so at most one succeeds. The last two read the
         // text in the server's default zone.
         return Date.from(OffsetDateTime.parse(s).toInstant());
      } catch (RuntimeException e) {
         try {
            return Date.from(LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant());
         } catch (RuntimeException e2) {
            try {
               return Date.from(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant());
            } catch (RuntimeException e3) {
               throw new ExpressionException(RB.getString(Cast.class, "Cast.Date", s));
            }
         }
      }
   }

   /** An XML object from XML text, a DOM node or an XML object. */
   public static XmlNodeList _Xml(Object value) {
      // An XML object is returned as the same instance.
      if (value instanceof XmlNodeList) {
         return (XmlNodeList) value;
      }
      if (value instanceof Node) {
         return new XmlNodeList((Node) value, false);
      }
      // Anything else is handed to the parser as text; a null becomes "null".
      return XmlProcessor.parse(String.valueOf(value), false);
   }

   /** A string that is not yes/no, true/false or a number. */
   public static class BooleanStringConversionException extends ExpressionException {
      public BooleanStringConversionException(String value) {
         super("The value \"" + value + "\" cannot be converted to a boolean.");
      }
   }

   /**
    * What {@link #_boolean(Object)} throws for any value that is not a boolean; it is a
    * BooleanStringConversionException too, which the callers that convert strings catch.
    */
   public static class BooleanConversionException extends BooleanStringConversionException {
      /**
       * Accepts any value; a null shows as "null".
       */
      public BooleanConversionException(Object value) {
         super(String.valueOf(value));
      }
   }

   public static class NumberConversionException extends ExpressionException {
      public NumberConversionException(Object value) {
         super(RB.getString(Cast.class, "Cast.NumberConversionException", value));
      }
   }
}
