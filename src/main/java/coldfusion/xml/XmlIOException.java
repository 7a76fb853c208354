/*
 * Wraps a cause as an expression error: the cause's message fills the bundle text, and initCause
 * keeps the cause chained.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;
import coldfusion.util.RB;

public class XmlIOException extends ExpressionException {
   public XmlIOException(Throwable cause) {
      super(RB.getString(XmlIOException.class, "XmlIOException", cause.getMessage()));
      initCause(cause);
   }
}
