/*
 * A command-line walk through the runtime's XML calls on one file. A file holding "<wddxPacket"
 * anywhere is only validated and deserialized, and nothing else runs for it. Any other file is
 * parsed once, and that parsed node list is reused for the node types, the serialize-and-reread
 * pass and the XPath search. The schema and stylesheet steps work from the raw text instead. Each
 * later step runs only when its argument is present, so the argument order is fixed. Runtime
 * failures after the IsXML line are printed, not thrown.
 */
package examples;

import coldfusion.runtime.Array;
import coldfusion.runtime.xml.Registry;
import coldfusion.runtime.xml.StAXXMLReader;
import coldfusion.runtime.xml.XMLGenerator;
import coldfusion.tagext.validation.WddxValidator;
import coldfusion.wddx.DeserializerWorker;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The XML functions on files: java examples.XmlExample file.xml [schema.xsd] [style.xsl] [xpath]
 * parses the XML (IsXML, XmlParse, XmlGetNodeType), validates it against the schema (XmlValidate),
 * transforms it (XmlTransform, XSLT 1 or 2 after the stylesheet's version) and searches it
 * (XmlSearch); the document is also written by the runtime XML handlers and its root's children
 * read back one by one from the stream. A file holding a WDDX packet is validated and deserialized (cfwddx wddx2cfml).
 * Give "-" to skip the schema or the stylesheet.
 */
public class XmlExample {
   public static void main(String[] args) throws Exception {
      String xml = Files.readString(Path.of(args[0]));
      // A plain substring test: an XML file that merely mentions the packet tag in text or a
      // comment also takes this branch.
      if (xml.contains("<wddxPacket")) {
         try {
            new WddxValidator().validate(xml);
            System.out.println("WDDX packet: valid");
            System.out.println("wddx2cfml: " + DeserializerWorker.deserialize(xml));
         } catch (RuntimeException e) {
            System.out.println("WDDX packet refused: " + e.getMessage());
         }
         return;
      }
      // IsXML is printed before parsing, so a malformed file still shows false before the parse
      // error is caught below.
      System.out.println("IsXML: " + XmlProcessor.IsXML(xml));
      try {
         XmlNodeList doc = XmlProcessor.parse(xml, false);
         // The first node of the parsed list is the DOM Document; its document element is the root
         // the rest of the code names.
         Node root = ((Document) doc.getFirstNode()).getDocumentElement();
         System.out.println("XmlParse: root element " + root.getNodeName());
         System.out.println("XmlGetNodeType: " + XmlProcessor.getXmlNodeType(doc) + ", root "
               + XmlProcessor.getXmlNodeType(new XmlNodeList(root, false)));
         XMLGenerator out = new XMLGenerator();
         // The document is serialized into the generator, and its text is then re-read by the StAX
         // reader below.
         new Registry().getDefaultSerializer(doc).serialize(out, doc, false);
         StAXXMLReader reader = new StAXXMLReader(out.toString());
         // depth counts open elements, so the root is at 1 and its direct children at 2. For
         // <a><b/><c><d/></c></a>, b and c are printed and d, at 3, is not. An empty element still
         // gives both a start and an end event.
         for (int depth = 0, event = reader.next(); event != XMLStreamConstants.END_DOCUMENT; event = reader.next()) {
            if (event == XMLStreamConstants.START_ELEMENT && ++depth == 2) {
               System.out.println("Runtime XML: child read back " + reader.getCurrentNodeStr());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
               depth--;
            }
         }
         if (args.length > 1 && !args[1].equals("-")) {
            Map<?, ?> result = XmlProcessor.SchemaValidate(xml, args[1]);
            System.out.println("XmlValidate: status " + result.get("status") + " errors "
                  + Arrays.toString((Object[]) result.get("errors")) + " fatal "
                  + Arrays.toString((Object[]) result.get("fatalerrors")));
         }
         if (args.length > 2 && !args[2].equals("-")) {
            String xsl = Files.readString(Path.of(args[2]));
            // Only the stylesheet is parsed with DOCTYPE declarations allowed. A missing version
            // attribute reads as the empty string.
            String version = ((Document) XmlProcessor.parse(xsl, true, Map.of(XmlProcessor.ALLOW_DOCTYPE_DECLARATION_KEY, true)).getFirstNode()).getDocumentElement().getAttribute("version");
            // "1.0" selects XSLT 1; "2.0", "3.0" or no version select XSLT 2.
            boolean xslt2 = !version.startsWith("1");
            System.out.println("XmlTransform (XSLT " + (xslt2 ? "2" : "1") + "): "
                  + XmlProcessor.transform(xml, xsl, null, xslt2));
         }
         if (args.length > 3) {
            System.out.println("XmlSearch " + args[3] + ": " + show(XmlProcessor.search(doc, args[3], null)));
         }
      } catch (XmlProcessor.XmlSearchException e) {
         // Reports the XPath expression the failed search was given, along with the message.
         System.out.println("XmlSearchException: " + e.getMessage() + " " + e.xpath);
      } catch (RuntimeException e) {
         System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
      }
   }

   /**
    * Formats an XmlSearch result: a scalar shows its value and class, and a node array shows
    * name=text pairs, e.g. "[b=x, b=y]".
    */
   private static String show(Object result) {
      if (!(result instanceof Array)) {
         return result + " (" + result.getClass().getSimpleName() + ")";
      }
      StringBuilder text = new StringBuilder();
      for (Object item : (Array) result) {
         // Each array item is taken to be a node list, and only its first node is shown.
         Node node = ((XmlNodeList) item).getFirstNode();
         text.append(text.length() == 0 ? "[" : ", ").append(node.getNodeName()).append('=').append(node.getTextContent());
      }
      return text.append(']').toString();
   }
}
