package coldfusion.runtime;

/**
 * An error in evaluating a CFML expression or a function's arguments.
 */
public class ExpressionException extends NeoException {
   /**
    * With no message, the bundle key is the class name, for example
    * ListFunc.InvalidReturnTypeForListFilterException.
    */
   public ExpressionException() {
   }

   public ExpressionException(String message) {
      super(message);
   }
}
