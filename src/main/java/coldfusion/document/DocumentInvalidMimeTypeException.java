/*
 * Application error for a MIME type that is not accepted; its message is the resource bundle text
 * under this class's key, filled with the type.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentInvalidMimeTypeException extends ApplicationException {
   public String mimetype;

   public DocumentInvalidMimeTypeException(String mimetype) {
      this.mimetype = mimetype;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentInvalidMimeTypeException", mimetype);
   }
}
