/*
 * Application error for a unit that is not accepted; the localized message is built from the
 * resource bundle with the unit.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentInvalidUnitException extends ApplicationException {
   public String unit;

   public DocumentInvalidUnitException(String unit) {
      this.unit = unit;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentInvalidUnitException", unit);
   }
}
