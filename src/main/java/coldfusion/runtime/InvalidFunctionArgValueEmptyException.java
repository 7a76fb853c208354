package coldfusion.runtime;

import coldfusion.util.RB;

/**
 * A function argument that must not be empty.
 */
public class InvalidFunctionArgValueEmptyException extends ExpressionException {
   /**
    * Here argIndex comes first and is a String, unlike in the other argument exceptions.
    */
   public InvalidFunctionArgValueEmptyException(String argIndex, String functionName) {
      super(RB.getString(InvalidFunctionArgValueEmptyException.class, "InvalidFunctionArgValueEmptyException", argIndex, functionName));
   }
}
