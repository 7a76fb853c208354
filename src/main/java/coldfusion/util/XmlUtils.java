package coldfusion.util;

import coldfusion.xml.XmlProcessor;

import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.s9api.Processor;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * JAXP, StAX and Saxon factories hardened against external entities (XXE): no external DTD or
 * entity is read unless a caller turns a feature back on. The document builders still accept a
 * DOCTYPE (config files such as jetty.xml carry one), but what it points to is never fetched; the
 * SAX and StAX readers refuse DOCTYPE declarations.
 */
public final class XmlUtils {
   private static final String DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";
   private static final String EXTERNAL_GENERAL = "http://xml.org/sax/features/external-general-entities";
   private static final String EXTERNAL_PARAMETER = "http://xml.org/sax/features/external-parameter-entities";
   private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

   private XmlUtils() {
   }

   public static DocumentBuilderFactory createSecureDocumentBuilderFactory() throws ParserConfigurationException {
      // Namespace-aware, with every external feature off; the lines below reopen external DTDs
      // only through the resolver.
      DocumentBuilderFactory f = createSecureDocumentBuilderFactory(true);
      // An external DTD is read only when the caller's entity resolver supplies it (from a local
      // file); without one, the default resolver refuses it. DTD-declared ID attributes (web.xml)
      // then work.
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
      // This is an internal Xerces property; a factory that does not recognize it throws
      // IllegalArgumentException here.
      f.setAttribute("http://apache.org/xml/properties/internal/entity-resolver",
         (org.apache.xerces.xni.parser.XMLEntityResolver) id -> {
            // Refusal is signalled by throwing, and the message names the literal system id.
            throw new java.io.IOException(RB.getString(XmlUtils.class, "XmlUtils.ExternalEntityRefused", id.getLiteralSystemId()));
         });
      return f;
   }

   public static DocumentBuilderFactory createSecureDocumentBuilderFactory(boolean namespaceAware)
         throws ParserConfigurationException {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(namespaceAware);
      // Secure processing also puts limits on entity expansion.
      f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setXIncludeAware(false);
      // Entity references stay as nodes instead of having their text inlined.
      f.setExpandEntityReferences(false);
      return f;
   }

   /** Apache Xerces, since callers set its security-manager property on the readers. */
   public static SAXParserFactory getSecureSAXFactory()
         throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
      // Created directly rather than through newInstance, so a system property cannot swap in
      // another implementation, and the Xerces feature names are recognized.
      SAXParserFactory factory = new org.apache.xerces.jaxp.SAXParserFactoryImpl();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // With DOCTYPE refused, any packet that carries one fails to parse. This also rules out
      // internal entities.
      factory.setFeature(DISALLOW_DOCTYPE, true);
      factory.setFeature(EXTERNAL_GENERAL, false);
      factory.setFeature(EXTERNAL_PARAMETER, false);
      factory.setFeature(LOAD_EXTERNAL_DTD, false);
      factory.setXIncludeAware(false);
      return factory;
   }

   /** The JDK's XSLT 1.0 processor (XSLT 2 goes through Saxon's s9api). */
   public static TransformerFactory getSecureTransformerFactory() throws TransformerConfigurationException {
      // newDefaultInstance takes the JDK's built-in implementation and ignores the factory lookup
      // properties.
      TransformerFactory factory = TransformerFactory.newDefaultInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // An empty list of allowed protocols means neither a stylesheet nor its source may load an
      // external DTD.
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      return factory;
   }

   public static XMLInputFactory getSecureXMLInputFactory() {
      // The JDK's built-in StAX implementation, chosen no matter what factory property is set.
      XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      return factory;
   }

   public static XPathFactory getSecureXPathFactory() throws XPathFactoryConfigurationException {
      XPathFactory factory = XPathFactory.newDefaultInstance();
      // In XPath, secure processing also disables extension functions.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      return factory;
   }

   /**
    * A Saxon processor without Java extension functions whose parser reads no external entity or DTD,
    * in source documents and stylesheets alike, unless -Dcoldfusion.xml.allowExternalEntities allows them.
    */
   public static Processor getSecureProcessor() {
      Processor processor = new Processor(new Configuration() {
         // Stylesheets are read by the style parser, which does not take the parse options of source
         // documents: it gets their features here.
         @Override
         public synchronized XMLReader getStyleParser() {
            XMLReader parser = super.getStyleParser();
            // The options are read on every call, so features added after the Configuration is
            // built (below) still reach stylesheets.
            Map<String, Boolean> features = getParseOptions().getParserFeatures();
            if (features != null) {
               try {
                  for (Map.Entry<String, Boolean> feature : features.entrySet()) {
                     parser.setFeature(feature.getKey(), feature.getValue());
                  }
               } catch (SAXException e) {
                  // A feature the parser rejects aborts with an error instead of returning a
                  // parser that lacks it.
                  throw new TransformerFactoryConfigurationError(e);
               }
            }
            return parser;
         }
      });
      // Stylesheets and XPath expressions cannot call Java methods.
      processor.setConfigurationProperty(FeatureKeys.ALLOW_EXTERNAL_FUNCTIONS, false);
      // When the property allows external entities, the parser keeps its own defaults.
      if (!XmlProcessor.allowExternalEntities) {
         ParseOptions options = processor.getUnderlyingConfiguration().getParseOptions();
         options.addParserFeature(EXTERNAL_GENERAL, false);
         options.addParserFeature(EXTERNAL_PARAMETER, false);
         options.addParserFeature(LOAD_EXTERNAL_DTD, false);
      }
      return processor;
   }

   /**
    * A resolver that refuses every document a stylesheet asks for at run time (fn:doc, document()),
    * or null when -Dcoldfusion.xml.allowDocFunction=true lets them be read.
    */
   public static URIResolver newDocFunctionDenyResolverOrNull() {
      // Boolean.getBoolean is true only for the text "true" in any case; unset or any other value
      // keeps the deny resolver.
      if (Boolean.getBoolean("coldfusion.xml.allowDocFunction")) {
         return null;
      }
      // The resolver throws rather than returning null, because a null result lets the processor
      // fall back to its own resolution.
      return (href, base) -> {
         throw new TransformerException(RB.getString(XmlUtils.class, "XmlUtils.DocFunctionDenied", href));
      };
   }
}
