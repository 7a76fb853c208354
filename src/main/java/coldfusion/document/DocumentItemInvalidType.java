/*
 * Application error for an item type that is not accepted; its message is the bundle text filled
 * with that type.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentItemInvalidType extends ApplicationException {
   public String type;

   public DocumentItemInvalidType(String type) {
      this.type = type;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentItemInvalidType", type);
   }
}
