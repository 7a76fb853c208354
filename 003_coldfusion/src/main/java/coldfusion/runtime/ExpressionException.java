package coldfusion.runtime;

/**
 * An error in evaluating an expression, such as a value that cannot be converted.
 */
public class ExpressionException extends NeoException {
   public ExpressionException() {
   }

   public ExpressionException(String message) {
      super(message);
   }
}
