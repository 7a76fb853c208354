package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

/**
 * A value that is not of the type it was checked for.
 */
public class CFTypeValidationException extends ApplicationException {
   /**
    * Set only by the one-argument constructor; it stays null otherwise.
    */
   protected Throwable rootCause;

   public CFTypeValidationException() {
   }

   public CFTypeValidationException(Throwable rootCause) {
      super(rootCause);
      this.rootCause = rootCause;
   }
}
