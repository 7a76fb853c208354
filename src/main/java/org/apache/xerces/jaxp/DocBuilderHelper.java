package org.apache.xerces.jaxp;

import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.xml.sax.SAXException;

/**
 * Builds a namespace-aware Xerces DocumentBuilder straight from tables of attributes and
 * features (through the package-private DocumentBuilderImpl constructor).
 */
public final class DocBuilderHelper {
   private DocBuilderHelper() {
   }

   public static DocumentBuilder getDocumentBuilder(Hashtable<String, Object> attributes,
         Hashtable<String, Object> features, boolean validating) throws SAXException {
      DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
      // Always namespace-aware; callers choose only whether it validates.
      factory.setNamespaceAware(true);
      factory.setValidating(validating);
      // The constructor is package-private, which is why this helper has to live in
      // org.apache.xerces.jaxp.
      return new DocumentBuilderImpl(factory, attributes, features);
   }
}
