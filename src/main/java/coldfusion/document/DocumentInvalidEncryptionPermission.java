/*
 * An application error carrying a permissions string. Its message is the bundle's
 * DocumentInvalidEncryptionPermission text with that string.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentInvalidEncryptionPermission extends ApplicationException {
   public String permissions;

   public DocumentInvalidEncryptionPermission(String permissions) {
      this.permissions = permissions;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentInvalidEncryptionPermission", permissions);
   }
}
