/*
 * Application error for a document process that ran past its timeout; the long is turned into text
 * with String.valueOf for the bundle message.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentProcessTimeOutException extends ApplicationException {
   public long timeout;

   public DocumentProcessTimeOutException(long timeout) {
      this.timeout = timeout;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentProcessTimeOutException", String.valueOf(timeout));
   }
}
