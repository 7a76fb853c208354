package coldfusion.runtime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A CFML date-time value; its text is the ODBC timestamp form {ts 'yyyy-MM-dd HH:mm:ss'}.
 */
public class OleDateTime extends Date {
   public OleDateTime(long millis) {
      super(millis);
   }

   public OleDateTime(Date date) {
      super(date.getTime());
   }

   public String toString() {
      // Formatted in the server's default zone. A new formatter is made for each call because
      // SimpleDateFormat is not thread-safe.
      return "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this) + "'}";
   }
}
