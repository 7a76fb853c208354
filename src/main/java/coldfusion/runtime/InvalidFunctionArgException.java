/*
 * A function argument outside its accepted range. The message comes from the bundle, built from
 * the function name, the argument's index, the value as text and the expected range, and the same
 * four are kept in public fields.
 */
package coldfusion.runtime;

import coldfusion.util.RB;

/**
 * A function argument out of the range the function accepts.
 */
public class InvalidFunctionArgException extends ExpressionException {
   public String functionName;
   public int argIndex;
   public int value;
   public String expected;

   public InvalidFunctionArgException(String functionName, int argIndex, int value, String expected) {
      super(RB.getString(InvalidFunctionArgException.class, "InvalidFunctionArgException", functionName, argIndex, String.valueOf(value), expected));
      this.functionName = functionName;
      this.argIndex = argIndex;
      this.value = value;
      this.expected = expected;
   }
}
