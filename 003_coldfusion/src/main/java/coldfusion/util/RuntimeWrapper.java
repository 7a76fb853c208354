package coldfusion.util;

/**
 * Carries a checked exception through code that declares none; the root cause is the first
 * cause that is not itself a wrapper.
 */
public class RuntimeWrapper extends RuntimeException {
   public RuntimeWrapper(Throwable cause) {
      super(cause);
   }

   public Throwable getRootCause() {
      Throwable t = getCause();
      while (t instanceof RuntimeWrapper && t.getCause() != null) {
         t = t.getCause();
      }
      return t;
   }
}
