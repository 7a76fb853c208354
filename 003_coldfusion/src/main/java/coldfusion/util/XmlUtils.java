package coldfusion.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * XML factories safe from external entities: no external general entities, no XInclude, DTDs
 * only from local files (or through an entity resolver), no external stylesheets.
 */
public final class XmlUtils {
   private XmlUtils() {
   }

   public static DocumentBuilderFactory createSecureDocumentBuilderFactory() throws ParserConfigurationException {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setXIncludeAware(false);
      f.setExpandEntityReferences(false);
      try {
         f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "file");
         f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      } catch (IllegalArgumentException e) {
         // a parser without these properties: the entity resolver keeps DTDs local
      }
      return f;
   }

   public static TransformerFactory getSecureTransformerFactory() throws TransformerConfigurationException {
      TransformerFactory f = TransformerFactory.newInstance();
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      try {
         f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
         f.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      } catch (IllegalArgumentException e) {
         // a transformer without these properties
      }
      return f;
   }
}
