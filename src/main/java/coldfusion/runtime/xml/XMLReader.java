package coldfusion.runtime.xml;

import javax.xml.stream.XMLStreamException;

/**
 * A pull reader over serialized XML that can also give the current node as text and resolve
 * id/idref references.
 */
public interface XMLReader {
   /**
    * May return null when the node cannot be rendered, as StAXXMLReader does.
    */
   String getCurrentNodeStr();

   String getXML();

   int next() throws XMLStreamException;

   int getEventType();

   String getLocalName();

   String getText();

   int getAttributeCount();

   String getAttributeLocalName(int index);

   String getAttributeValue(int index);

   /**
    * Ids and references are numeric strings, and a reference resolves only to an object added
    * earlier.
    */
   Object getReferencedObject(String idRef) throws Handler.XMLParseException;

   void addDeSerializedObject(String id, Object object) throws Handler.XMLParseException;
}
