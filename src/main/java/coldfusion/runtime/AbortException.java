package coldfusion.runtime;

/**
 * Thrown by cfabort to end the request; it passes through the event handlers unchanged.
 */
public class AbortException extends RuntimeException {
   /**
    * Carries no message or cause; handlers recognise it by its type alone.
    */
   public AbortException() {
   }
}
