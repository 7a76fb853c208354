package coldfusion.runtime;

import coldfusion.util.RB;

/**
 * A function argument with a value outside the allowed ones.
 */
public class InvalidFunctionArgValueException extends ExpressionException {
   public InvalidFunctionArgValueException(String argName, String functionName, String value, String allowed) {
      // argName is a name, not an index. allowed lists the accepted values for the message.
      super(RB.getString(InvalidFunctionArgValueException.class, "InvalidFunctionArgValueException", argName, functionName, value, allowed));
   }
}
