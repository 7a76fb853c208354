/*
 * Application error for a failed render; the reason string is stored and placed into the bundle's
 * localized message.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentRenderException extends ApplicationException {
   public String reason;

   public DocumentRenderException(String reason) {
      this.reason = reason;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentRenderException", reason);
   }
}
