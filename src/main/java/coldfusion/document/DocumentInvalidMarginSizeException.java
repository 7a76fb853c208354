/*
 * Wraps a DocumentMargin.InvalidMarginException as an application error, copying its margins and
 * page size so the localized message can name both.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentInvalidMarginSizeException extends ApplicationException {
   public String margins;
   public String pagesize;

   public DocumentInvalidMarginSizeException(DocumentMargin.InvalidMarginException e) {
      super(e);
      margins = e.margins;
      pagesize = e.pagesize;
   }

   public String getMessage() {
      return RB.getString(this, "DocumentInvalidMarginSizeException", margins, pagesize);
   }
}
