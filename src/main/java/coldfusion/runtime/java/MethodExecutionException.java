package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;
import coldfusion.util.RB;

/**
 * A Java method could not be called (not there, not accessible, or its arguments do not fit).
 */
public class MethodExecutionException extends ObjectException {
   public final String methodName;

   public MethodExecutionException(String methodName, Throwable cause) {
      super(cause);
      this.methodName = methodName;
   }

   public String getMessage() {
      // The method name is combined with the cause's message. Every constructor use here passes a
      // non-null cause.
      return RB.getString(this, "MethodExecutionException", methodName, getCause().getMessage());
   }
}
