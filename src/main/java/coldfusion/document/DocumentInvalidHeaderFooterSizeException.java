/*
 * An application error for a header or footer type and size. The message passes the size as
 * String.valueOf, so 75 appears as "75.0".
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentInvalidHeaderFooterSizeException extends ApplicationException {
   public String type;
   public float size;

   public DocumentInvalidHeaderFooterSizeException(String type, float size) {
      this.type = type;
      this.size = size;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentInvalidHeaderFooterSizeException", type, String.valueOf(size));
   }
}
