package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;
import coldfusion.util.RB;

/**
 * The arguments of a constructor or method call could not be converted to its parameter types.
 */
public class ParameterConversionException extends ObjectException {
   public final String methodName;

   public ParameterConversionException(String methodName, Throwable cause) {
      super(cause);
      this.methodName = methodName;
   }

   public String getMessage() {
      // The method name ("init" for constructors) is combined with the conversion error's message.
      return RB.getString(this, "ParameterConversionException", methodName, getCause().getMessage());
   }
}
