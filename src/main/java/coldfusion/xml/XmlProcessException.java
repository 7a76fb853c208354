/*
 * An expression error whose message comes from the resource bundle, filled in with an operation
 * name and a message.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;
import coldfusion.util.RB;

public class XmlProcessException extends ExpressionException {
   public XmlProcessException(String operation, String message) {
      super(RB.getString(XmlProcessException.class, "XmlProcessException", operation, message));
   }
}
