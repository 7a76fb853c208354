/*
 * Application error for a rejected src value; the localized message is built from the resource
 * bundle with that value.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentInvalidSrcException extends ApplicationException {
   public String src;

   public DocumentInvalidSrcException(String src) {
      this.src = src;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentInvalidSrcException", src);
   }
}
