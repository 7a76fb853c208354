/*
 * An expression error whose message comes from the resource bundle, filled in with only the
 * factory name.
 */
package coldfusion.xml;

import coldfusion.runtime.ExpressionException;
import coldfusion.util.RB;

public class XmlFactoryConfigurationException extends ExpressionException {
   public XmlFactoryConfigurationException(String factory) {
      super(RB.getString(XmlFactoryConfigurationException.class, "XmlFactoryConfigurationException", factory));
   }
}
