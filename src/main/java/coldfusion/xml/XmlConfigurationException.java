/*
 * An expression error whose message comes from the resource bundle, filled in with a factory name
 * and a detail message.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;
import coldfusion.util.RB;

public class XmlConfigurationException extends ExpressionException {
   public XmlConfigurationException(String factory, String message) {
      super(RB.getString(XmlConfigurationException.class, "XmlConfigurationException", factory, message));
   }
}
