package coldfusion.sql.imq;

/**
 * A numeric expression.
 */
abstract class rttExprNum extends rttExpr {
   /** The same expression taken as a string, for an operand that turned out to hold text. */
   rttExprString asRttExprString() {
      // Wraps this expression, whose value is turned into a String at evaluation.
      return new rttExprString(this);
   }
}
