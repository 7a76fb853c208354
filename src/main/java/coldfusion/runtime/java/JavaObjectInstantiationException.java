package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;
import coldfusion.util.RB;

/**
 * A Java object could not be created; implicit when it was made with the no-argument constructor
 * for an instance method call.
 */
public class JavaObjectInstantiationException extends ObjectException {
   public final boolean implicit;

   public JavaObjectInstantiationException(Throwable cause) {
      // Defaults to an explicit failure, not one from implicit construction.
      this(false, cause);
   }

   public JavaObjectInstantiationException(boolean implicit, Throwable cause) {
      super(cause);
      this.implicit = implicit;
   }

   public String getMessage() {
      // The bundle key depends on implicit. The cause's text, or "null", fills the message.
      return RB.getString(this, implicit ? "JavaObjectInstantiationException.implicit" : "JavaObjectInstantiationException", String.valueOf(getCause()));
   }
}
