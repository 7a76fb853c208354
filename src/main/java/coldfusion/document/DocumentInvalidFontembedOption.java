/*
 * An application error carrying a fontembed value. Its message is the bundle's
 * DocumentInvalidFontembedOption text with that value.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentInvalidFontembedOption extends ApplicationException {
   public String fontembed;

   public DocumentInvalidFontembedOption(String fontembed) {
      this.fontembed = fontembed;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentInvalidFontembedOption", fontembed);
   }
}
