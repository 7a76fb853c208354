/*
 * An application error naming a file. Its message is the bundle's DocumentFileExistsException text
 * with that filename.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentFileExistsException extends ApplicationException {
   public String filename;

   public DocumentFileExistsException(String filename) {
      this.filename = filename;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentFileExistsException", filename);
   }
}
