/*
 * A format this server cannot produce; getMessage builds the message from the bundle on every
 * call, using the stored format.
 */
package coldfusion.runtime;

import coldfusion.util.RB;

/**
 * A format this server does not produce.
 */
public class NotSupportedFormatException extends ApplicationException {
   public String format;

   public NotSupportedFormatException(String format) {
      this.format = format;
   }

   public String getMessage() {
      return RB.getString(this, "NotSupportedFormatException", format);
   }
}
