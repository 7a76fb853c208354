/*
 * Tracks where a streaming reader is in a document as a positional XPath such as /root[1]/item[2],
 * and uses that path to fetch the node from a DOM parsed once from the same XML text.
 * addStartElement and addEndElement must be called in matching pairs as the stream opens and
 * closes elements. A stack of path steps and a parallel stack of per-parent sibling counters hold
 * that state. setText switches the lookup to the element's text, and getCurrentNodeStr returns
 * either that text or the node serialized as markup.
 */
package coldfusion.runtime.xml;

import coldfusion.util.XmlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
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

public class XPathExprGenerator
{
    private Stack<XPathElementIdentifier> xPathStack = new Stack<XPathElementIdentifier>();

    private final String xml;
    private Document document;
    private boolean isText;
    private Stack<Map<String, Integer>> siblingCounts = new Stack<Map<String, Integer>>();

    public XPathExprGenerator(String xml) throws ParserConfigurationException, SAXException, IOException
    {
        this.xml = xml;
        // The bottom map counts top-level elements, so the root element gets position 1.
        siblingCounts.push(new HashMap<String, Integer>());
        DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        document = builder.parse(new InputSource(new StringReader(this.xml)));
    }

    public void addStartElement(String localName)
    {
        // Each open element counts its children by name, so b, c, b yields b[1], c[1], b[2].
        XPathElementIdentifier item = new XPathElementIdentifier(localName);
        item.count = siblingCounts.peek().merge(localName, 1, Integer::sum);
        xPathStack.push(item);
        // A fresh counter map for this element's children, popped again with the element in
        // addEndElement.
        siblingCounts.push(new HashMap<String, Integer>());
        // isText is cleared only here, so once text has been seen it stays set through any end
        // elements until the next start element.
        isText = false;
    }

    public void addEndElement(String localName)
    {
        // The name is not checked: the most recent step and counter map are dropped, so calls must
        // pair up with addStartElement.
        xPathStack.pop();
        siblingCounts.pop();
    }

    public String getCurrentNodeStr() throws XPathExpressionException, TransformerFactoryConfigurationError, TransformerException, XPathFactoryConfigurationException
    {
        String currentXPath = getCurrentXPath();
        if (isText) {
            currentXPath = currentXPath+"/text()";
        }
        XPath xPath = XmlUtils.getSecureXPathFactory().newXPath();
        XPathExpression expression = xPath.compile(currentXPath);
        if (isText) {
            // Evaluating text() as a string gives the value of the first matching text node only.
            return (String)expression.evaluate(document, XPathConstants.STRING);
        }
        Node node = (Node) expression.evaluate(document, XPathConstants.NODE);
        // A new transformer is built on each call, and the XML declaration is left out so the
        // result is only the node's markup.
        Transformer transformer = XmlUtils.getSecureTransformerFactory().newTransformer();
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
        // Before any element has started, the path is /, which selects the whole document.
        if (builder.length() == 0) {
            return "/";
        }
        return builder.toString();
    }

    private static class XPathElementIdentifier
    {
        private String localName;
        /**
         * Position among same-named siblings, starting at 1 as XPath does.
         */
        private int count = 1;

        public XPathElementIdentifier(String localName)
        {
            this.localName = localName;
        }

        /**
         * Renders one step: name item with count 2 gives /item[2].
         */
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
