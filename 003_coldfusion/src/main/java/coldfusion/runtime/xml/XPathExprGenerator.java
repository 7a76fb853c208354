package coldfusion.runtime.xml;

import coldfusion.util.XmlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Tracks the streaming parser's position as an indexed XPath such as /a[1]/b[2] and uses it to
 * pull the matching node out of a DOM parsed from the same XML.
 */
public class XPathExprGenerator
{
    private Stack<XPathElementIdentifier> xPathStack = new Stack<XPathElementIdentifier>();

    private final String xml;
    private Document document;
    private boolean isText;
    private XPathElementIdentifier lastPoppedElt;

    public XPathExprGenerator(String xml) throws ParserConfigurationException, SAXException, IOException
    {
        this.xml = xml;
        DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
        // Namespace awareness must stay on; XPath steps use local names only, which match only
        // elements with no namespace.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        document = builder.parse(new InputSource(new StringReader(this.xml)));
    }

    public void addStartElement(String localName)
    {
        XPathElementIdentifier item = null;
        // A sibling that repeats the last closed element's name reuses its counter, so two
        // consecutive <b> elements give b[1] then b[2]. A different sibling in between resets the
        // count, so b, c, b yields b[1] for the last b.
        if (null != lastPoppedElt && lastPoppedElt.localName.equals(localName)) {
            lastPoppedElt.count++;
            item = lastPoppedElt;
        } else {
            item = new XPathElementIdentifier(localName);
        }
        xPathStack.push(item);
        // Cleared so only the immediately preceding closed sibling can continue a count; a child's
        // start must not reuse the parent's counter.
        lastPoppedElt = null;
        isText = false;
    }

    public void addEndElement(String localName)
    {
        // The local name is not checked; the stack relies on the parser's well-formed event order.
        lastPoppedElt = xPathStack.pop();
    }

    public String getCurrentNodeStr() throws XPathExpressionException, TransformerFactoryConfigurationError, TransformerException, XPathFactoryConfigurationException
    {
        String currentXPath = getCurrentXPath();
        if (isText) {
            // Text mode returns the string value of the text nodes under the element rather than
            // serialized markup.
            currentXPath = currentXPath+"/text()";
        }
        XPath xPath = XmlUtils.getSecureXPathFactory().newXPath();
        XPathExpression expression = xPath.compile(currentXPath);
        if (isText) {
            return (String)expression.evaluate(document, XPathConstants.STRING);
        }
        Object result = expression.evaluate(document, XPathConstants.NODE);
        Node node = (Node) result;
        Transformer transformer = XmlUtils.getSecureTransformerFactory().newTransformer();
        // The declaration is omitted so the returned fragment can be parsed or embedded as a
        // standalone node.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    public String getCurrentXPath()
    {
        StringBuilder builder = new StringBuilder();
        int size = xPathStack.size();
        for (int i = 0; i < size; i++) {
            XPathElementIdentifier xPathElementIdentifier = xPathStack.get(i);
            builder.append(xPathElementIdentifier.getElementIdentifier());
        }
        // An empty stack means no element is open, so the path addresses the document root.
        if (builder.length() == 0) {
            return "/";
        }
        return builder.toString();
    }

    private static class XPathElementIdentifier
    {
        private String localName;
        /**
         * Position among consecutive same-named siblings, starting at 1 as XPath does.
         */
        private int count = 1;

        public XPathElementIdentifier(String localName)
        {
            this.localName = localName;
        }

        public String getElementIdentifier()
        {
            StringBuilder builder = new StringBuilder();
            builder.append("/");
            builder.append(localName);
            builder.append("[");
            builder.append(count);
            builder.append("]");
            return builder.toString();
        }
    }

    public void setText()
    {
        isText = true;
    }
}
