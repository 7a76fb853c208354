package coldfusion.xml;

import java.util.Map;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltTransformer;

/**
 * Passes a CFML struct of parameters to a stylesheet or an XPath expression, each key a name.
 */
final class ParamUtil {
   private ParamUtil() {
   }

   static void setXsltParams(XsltTransformer transformer, Map<?, ?> params) {
      // Each key's toString becomes the parameter name, and each value is converted as toXdm
      // describes.
      params.forEach((k, v) -> transformer.setParameter(new QName(k.toString()), toXdm(v)));
   }

   static void declareVariables(XPathCompiler compiler, Map<?, ?> params) {
      // This only declares names. Values are bound later by setXpathParams, so the same map should
      // reach both.
      params.keySet().forEach(k -> compiler.declareVariable(new QName(k.toString())));
   }

   static void setXpathParams(XPathSelector selector, Map<?, ?> params) throws SaxonApiException {
      for (Map.Entry<?, ?> e : params.entrySet()) {
         selector.setVariable(new QName(e.getKey().toString()), toXdm(e.getValue()));
      }
   }

   /** Booleans and numbers keep their type; anything else is passed as its string. */
   private static XdmValue toXdm(Object value) {
      if (value instanceof Boolean) {
         return new XdmAtomicValue((Boolean) value);
      }
      if (value instanceof Number) {
         // Every number becomes an xs:double, so an int 3 reaches the stylesheet or XPath as a
         // double, not an integer.
         return new XdmAtomicValue(((Number) value).doubleValue());
      }
      return new XdmAtomicValue(String.valueOf(value));
   }
}
