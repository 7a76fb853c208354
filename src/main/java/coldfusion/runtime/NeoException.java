package coldfusion.runtime;

import coldfusion.util.RB;

/**
 * Base of the server's runtime errors. Without a message of its own, an exception takes its
 * message from its package's bundle under its class name ({@code Outer.Inner}).
 */
public class NeoException extends RuntimeException {
   public NeoException() {
   }

   public NeoException(String message) {
      super(message);
   }

   public NeoException(String message, Throwable cause) {
      super(message, cause);
   }

   public NeoException(Throwable cause) {
      super(cause);
   }

   public String getMessage() {
      String message = super.getMessage();
      // A message from a constructor, including one taken from a cause, wins over the bundle.
      if (message != null) {
         return message;
      }
      String name = getClass().getName();
      // Uses the runtime class, so a subclass gets its own key:
      // ListFunc$InvalidReturnTypeForListFilterException gives
      // ListFunc.InvalidReturnTypeForListFilterException.
      return RB.getString(getClass(), name.substring(name.lastIndexOf('.') + 1).replace('$', '.'));
   }
}
