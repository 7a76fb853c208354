/*
 * Pulls XML through a StAX stream reader while an XPathExprGenerator holds a DOM copy of the same
 * text. Handlers can therefore step through events and also ask for the full markup of the node
 * they are on. next() forwards each start, end and text event to the generator to keep its path in
 * step with the stream, and it skips whitespace-only text. A map from integer ids to objects
 * already built lets later elements refer back to earlier ones by id.
 */
package coldfusion.runtime.xml;

import coldfusion.runtime.Cast;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.SAXException;

public class StAXXMLReader implements XMLReader
{

    
    private final XMLStreamReader reader;
    /**
     * Keyed by the integer value of an id, so " 3 " and "3" are the same key.
     */
    private final Map<Integer,Object> deserializedObjects = new HashMap<Integer, Object>();
    private final String xml;
    private final XPathExprGenerator generator;

    public StAXXMLReader(String xml) throws XMLStreamException, FactoryConfigurationError, ParserConfigurationException, SAXException, IOException
    {
        this.xml = xml;
        this.generator = new XPathExprGenerator(this.xml);
        // The string is encoded as UTF-8 bytes for the stream reader; the generator has already
        // parsed the same string on its own.
        InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        XMLInputFactory factory = XmlUtils.getSecureXMLInputFactory();
        reader = factory.createXMLStreamReader(is);
    }

    public int getAttributeCount()
    {
        return reader.getAttributeCount();
    }

    public String getAttributeLocalName(int index)
    {
        return reader.getAttributeLocalName(index);
    }

    public String getAttributeValue(int index)
    {
        return reader.getAttributeValue(index);
    }

    public int getEventType()
    {
        return reader.getEventType();
    }

    public String getText()
    {
        return reader.getText();
    }

    public String getLocalName()
    {
        return reader.getLocalName();
    }

    public int next() throws XMLStreamException
    {
        int next = reader.next();
        int eventType = reader.getEventType();
        switch (eventType) {
        case XMLStreamConstants.START_ELEMENT : 
            generator.addStartElement(reader.getLocalName());
            break;
        case XMLStreamConstants.END_ELEMENT : 
            generator.addEndElement(reader.getLocalName());
            break;
        case XMLStreamConstants.CHARACTERS : 
        	String text = reader.getText();
        	if(0 == text.trim().length()){ //skip whitespace-only text
        		// The recursive call returns the following event, so callers never see
        		// whitespace-only text and the generator is not switched to text for it.
        		next = next();
        	} else {
                // Switches the generator so that its current node becomes this element's text
                // rather than the element itself.
                generator.setText();
        	} 
        	break;
        }
        // Other event types, such as comments, pass through without touching the generator.
        return next;
    } 

    public Object getReferencedObject(String idRef) throws Handler.XMLParseException
    {
        Integer idRefVal;
        try {
            idRefVal = Cast._int(idRef.trim());
        } catch (Cast.NumberConversionException e) {
            throw new Handler.XMLParseException(RB.getString(this, "StAXXMLReader.InvalidIDRef",
                new Object[] {idRef}));
        }
        
        Object referencedObject = deserializedObjects.get(idRefVal);
        // A stored null cannot be told apart from a missing id and is reported as an invalid
        // reference.
        if(null == referencedObject){
            throw new Handler.XMLParseException(RB.getString(this, "StAXXMLReader.InvalidIDRefReference",
                new Object[] {idRef}));
        }
        return referencedObject;
    }

    public void addDeSerializedObject(String id, Object object) throws Handler.XMLParseException
    {
        Integer idValue;
        try {
            idValue = Cast._int(id.trim());
        } catch (Cast.NumberConversionException e) {
            throw new Handler.XMLParseException(RB.getString(this, "StAXXMLReader.InvalidID",
                new Object[] {id}));
        }
        // put runs before the duplicate check, so when an id repeats, the new object has already
        // replaced the old one by the time the exception is thrown.
        Object replacedObject = deserializedObjects.put(idValue, object);
        if(null != replacedObject){
            throw new Handler.XMLParseException(RB.getString(this, "StAXXMLReader.UniqueID",
                new Object[] {id}));
        }
    }

    public String getXML()
    {
        return xml;
    }

    public String getCurrentNodeStr()
    {
        try {
            return generator.getCurrentNodeStr();
        } catch (Exception e) { 
            return null; 
        }
    }
}
