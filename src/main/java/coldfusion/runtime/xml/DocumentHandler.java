/*
 * Writes W3C DOM documents and ColdFusion XML node lists into the XML being generated, and reads a
 * DOCUMENT node back into a parsed document. Serialization runs the node through a shared
 * TransformerFactory with two-space indentation and strips the XML declaration before adding the
 * result as a child element. Deserialization takes the reader's current node text, parses it into
 * a fresh Document and converts that with Cast._Xml.
 */
package coldfusion.runtime.xml;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;
import coldfusion.xml.XmlNodeList;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocumentHandler extends AbstractHandler
{
    private static final String XML_PROLOGUE_START = "<?xml";

    /**
     * Created once for the class. It stays null if creation fails, and every serialize call then
     * fails inside its try and is reported as SerializationException.
     */
    private static TransformerFactory TRANSFORMER_FACTORY = null;
    static {
        try {
            TRANSFORMER_FACTORY = XmlUtils.getSecureTransformerFactory();
        } catch (TransformerConfigurationException e) {
            CFLogs.SERVER_LOG.error(e);
        }
    }


    public DocumentHandler(Registry registry)
    {
        super(registry);
    }


    public boolean canSerialize(Object obj)
    {
        // obj must be non-null, since getClass is called on it.
        return Document.class.isAssignableFrom(obj.getClass()) || obj instanceof XmlNodeList;
    }

    
    public void serialize(XMLGenerator generator, Object obj, boolean useCustomSerializer) throws SerializationException
    {
        Node node = null;
        if (obj instanceof Node) {
            node = (Node)obj;
        } else {
            // Only the first node of a node list is written.
            node = ((XmlNodeList)obj).getFirstNode();
        }
        
        String xmlString = null;
        try {
            Transformer trans = TRANSFORMER_FACTORY.newTransformer();
            trans.setOutputProperty(OutputKeys.METHOD, "xml");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(2));
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(node);
            trans.transform(source, result);
            xmlString = sw.toString();
        
            // A declaration would be out of place inside the surrounding output, so everything
            // through the first ?> is cut: <?xml version="1.0"?><a/> becomes <a/>.
            boolean isStartingWithPrologue = xmlString.startsWith(XML_PROLOGUE_START);
            if (isStartingWithPrologue) {
                int prologueEndIndex = xmlString.indexOf("?>");
                xmlString = xmlString.substring(prologueEndIndex + 2);
            }
        
            generator.addChildElement(xmlString);
        } catch (Exception e) {
            throw new SerializationException(RB.getString(this, "DocumentHandler.InvalidValue"), e);
        }
    }


    public String getType(Object obj)
    {
        return "DOCUMENT";
    }


    public boolean canDeSerialize(String type)
    {
        // Matches regardless of case and surrounding spaces, so " document " is accepted; type
        // must be non-null.
        return "DOCUMENT".equalsIgnoreCase(type.trim());
    }


    public Object deserialize(XMLReader reader, Class type, boolean useCustomSerializer) throws XMLParseException
    {
        String xml = reader.getCurrentNodeStr();
        // The reader position is updated before parsing, so the update stands even when the parse
        // then throws.
        updateReaderPos(reader, xml);
        Document returnObject = null;
        try {
            DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            returnObject = builder.parse(new InputSource( new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new XMLParseException(RB.getString(this, "DocumentHandler.ExceptionParsingXML", new Object[]{xml}), e);
        } catch (SAXException e) {
            throw new XMLParseException(RB.getString(this, "DocumentHandler.ExceptionParsingXML", new Object[]{xml}), e);
        } catch (IOException e) {
            throw new XMLParseException(RB.getString(this, "DocumentHandler.ExceptionParsingXML", new Object[]{xml}), e);
        }

        return Cast._Xml(returnObject);
    }
}
