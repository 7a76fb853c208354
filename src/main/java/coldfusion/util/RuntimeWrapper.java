package coldfusion.util;

/**
 * Carries any Throwable (a checked one too) out of code that may only throw unchecked ones.
 */
public class RuntimeWrapper extends RuntimeException {
   public RuntimeWrapper(Throwable cause) {
      // The message is copied from the cause.
      super(cause.getMessage(), cause);
   }

   /** The innermost cause, through nested wrappers. */
   public Throwable getRootCause() {
      Throwable t = getCause();
      // Only RuntimeWrapper layers are unwrapped; the first other Throwable is returned.
      while (t instanceof RuntimeWrapper && t.getCause() != null) {
         t = t.getCause();
      }
      return t;
   }
}
