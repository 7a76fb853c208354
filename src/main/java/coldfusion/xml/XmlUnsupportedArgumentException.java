/*
 * An expression error whose message comes from the resource bundle, filled in with a function name
 * and a description of what it expects.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;
import coldfusion.util.RB;

public class XmlUnsupportedArgumentException extends ExpressionException {
   public XmlUnsupportedArgumentException(String function, String expected) {
      super(RB.getString(XmlUnsupportedArgumentException.class, "XmlUnsupportedArgumentException", function, expected));
   }
}
