package coldfusion.runtime;

import coldfusion.util.RB;

/**
 * An integer function argument past the bound the function accepts.
 */
public class IntegerOutOfBoundsException extends ExpressionException {
   public IntegerOutOfBoundsException(String functionName, int argIndex, int value, String op, int bound) {
      // The message arguments, in order, are function, argument index, value, op and bound. Value
      // and bound are passed as text.
      super(RB.getString(IntegerOutOfBoundsException.class, "IntegerOutOfBoundsException", functionName, argIndex,
         String.valueOf(value), op, String.valueOf(bound)));
   }
}
