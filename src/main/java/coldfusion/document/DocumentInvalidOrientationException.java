/*
 * Application error for an orientation value that is not accepted; getMessage fills the bundle's
 * localized text with that value.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentInvalidOrientationException extends ApplicationException {
   public String orientation;

   public DocumentInvalidOrientationException(String orientation) {
      this.orientation = orientation;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentInvalidOrientationException", orientation);
   }
}
