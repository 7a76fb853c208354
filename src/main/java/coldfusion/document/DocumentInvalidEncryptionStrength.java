/*
 * An application error carrying an encryption value. Its message is the bundle's
 * DocumentInvalidEncryptionStrength text with that value.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentInvalidEncryptionStrength extends ApplicationException {
   public String encryption;

   public DocumentInvalidEncryptionStrength(String encryption) {
      this.encryption = encryption;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentInvalidEncryptionStrength", encryption);
   }
}
