package coldfusion.pdf.core;

import coldfusion.runtime.ApplicationException;

/**
 * A PDF form (cfpdfform) used where it cannot be.
 */
public class PDFFormException extends ApplicationException {
   /**
    * Only a message is taken, so no cause can be chained.
    */
   public PDFFormException(String message) {
      super(message);
   }
}
