package coldfusion.runtime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the date/time forms CFML accepts: ISO (with T or a space, optional seconds and Z), US
 * month/day/year, and dates alone.
 */
public final class CFDateTimeParser {
   /**
    * The forms are tried in this order and the first full match wins. X reads a trailing Z as UTC.
    */
   private static final String[] FORMATS = {"yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
      "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy", "MMMM d, yyyy"};

   private CFDateTimeParser() {
   }

   /**
    * A null value throws NullPointerException at trim, not ParseException.
    */
   public static Date parseDateTime(String value) throws ParseException {
      for (String format : FORMATS) {
         // A new formatter for each attempt, because SimpleDateFormat is not thread-safe.
         // Locale.US fixes the month names of the last form.
         SimpleDateFormat f = new SimpleDateFormat(format, java.util.Locale.US);
         f.setLenient(false);
         java.text.ParsePosition pos = new java.text.ParsePosition(0);
         Date d = f.parse(value.trim(), pos);
         // The whole trimmed text must be consumed, so trailing text rejects a form instead of
         // being ignored.
         if (d != null && pos.getIndex() == value.trim().length()) {
            return d;
         }
      }
      throw new ParseException("Not a date/time: " + value, 0);
   }
}
