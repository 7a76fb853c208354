package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentUnknownFormatException extends ApplicationException {
   public String format;

   public DocumentUnknownFormatException(String format) {
      // The format is kept as given, null included, and getMessage passes it with the message key
      // on every call.
      this.format = format;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentUnknownFormatException", format);
   }
}
