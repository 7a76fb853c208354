/*
 * Application error naming a parent tag that is not allowed; getMessage looks up its text in the
 * resource bundle with that name.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentInvalidParentTagException extends ApplicationException {
   public String parent;

   public DocumentInvalidParentTagException(String parent) {
      this.parent = parent;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentInvalidParentTagException", parent);
   }
}
