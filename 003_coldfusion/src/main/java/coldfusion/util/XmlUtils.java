package coldfusion.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * JAXP factories that read no external entity or DTD. A DOCTYPE is still accepted (config files
 * such as jetty.xml carry one), but what it points to is never fetched.
 */
public final class XmlUtils {
   private XmlUtils() {
   }

   public static DocumentBuilderFactory createSecureDocumentBuilderFactory() throws ParserConfigurationException {
      return createSecureDocumentBuilderFactory(true);
   }

   public static DocumentBuilderFactory createSecureDocumentBuilderFactory(boolean namespaceAware)
         throws ParserConfigurationException {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(namespaceAware);
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      f.setXIncludeAware(false);
      f.setExpandEntityReferences(false);
      return f;
   }

   public static TransformerFactory getSecureTransformerFactory() {
      TransformerFactory f = TransformerFactory.newInstance();
      f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      f.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      return f;
   }
}
