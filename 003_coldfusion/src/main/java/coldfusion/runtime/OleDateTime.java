package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML date-time value.
 */
public class OleDateTime extends Date {
   public OleDateTime(long millis) {
      super(millis);
   }
}
