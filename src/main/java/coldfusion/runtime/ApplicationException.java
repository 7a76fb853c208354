package coldfusion.runtime;

/**
 * An error in what the application asked for.
 */
public class ApplicationException extends NeoException {
   /**
    * With no message, getMessage takes the bundle entry named ApplicationException.
    */
   public ApplicationException() {
   }

   public ApplicationException(String message) {
      super(message);
   }

   public ApplicationException(String message, Throwable cause) {
      super(message, cause);
   }

   public ApplicationException(Throwable cause) {
      super(cause);
   }
}
