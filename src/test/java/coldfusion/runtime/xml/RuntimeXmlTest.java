/*
 * Tests the XML serialisation layer. One part is a handler that writes and reads DOM document
 * values and hands values to a custom serializer configured by the application. The other is a
 * StAX-based reader that can return the markup of the current element and keeps a table of objects
 * by id. The handler depends on the current request context, so tests that use it first set a
 * FusionContext with an application name, and the after-each hook clears it. Tests move the reader
 * with next before calling deserialize.
 */
package coldfusion.runtime.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

public class RuntimeXmlTest {
   @AfterEach
   void leave() {
      FusionContext.setCurrent(null);
   }

   /** An XML document value is written through the handlers and read back from the stream. */
   @Test
   void documentRoundTrip() throws Exception {
      FusionContext.setCurrent(new FusionContext("plainApp", null));
      CustomHandler handler = new CustomHandler(new Registry());
      XmlNodeList doc = XmlProcessor.parse("<order><item>pen</item></order>", false);
      // With no custom serializer in the application settings, canSerialize is false, and the
      // handler writes the document itself.
      assertFalse(handler.canSerialize(doc));
      XMLGenerator out = new XMLGenerator();
      handler.serialize(out, doc, false);
      assertEquals("DOCUMENT", handler.getType(doc));
      // The written XML is wrapped in a data element with a trailing next sibling. This lets the
      // test check afterwards that reading the document stopped at the document's own end.
      StAXXMLReader reader = new StAXXMLReader("<data>" + out + "<next/></data>");
      reader.next();
      // The first next reaches the data start and the second reaches the start of the serialised
      // value.
      reader.next();
      XmlNodeList back = (XmlNodeList) handler.deserialize(reader, Document.class, false);
      assertEquals("pen", ((Document) back.getFirstNode()).getDocumentElement().getTextContent().trim());
      // One next after deserialize lands on the next element, so nothing past the document value
      // was consumed.
      reader.next();
      assertEquals("next", reader.getLocalName());
   }

   @Test
   void customSerializerIsUsedOnceConfigured() throws Exception {
      FusionContext context = new FusionContext("serializerApp", null);
      FusionContext.setCurrent(context);
      // The settings map names the serializer class under CustomSerializer, and it is in place
      // before the handler is created and used.
      ApplicationScopeTracker.getApplicationScope("serializerApp").getApplicationSettingsMap()
            .put("CustomSerializer", Upper.class.getName());
      CustomHandler handler = new CustomHandler(new Registry());
      assertTrue(handler.canSerialize("abc"));
      XMLGenerator out = new XMLGenerator();
      handler.serialize(out, "a<b", true);
      // Upper upper-cased the value, and the generator escaped the less-than sign as &lt; while
      // writing it.
      assertEquals("A&lt;B", out.toString());
      StAXXMLReader reader = new StAXXMLReader("<v>xyz</v>");
      reader.next();
      // Upper.deserialize receives the current element's markup and the requested class name, and
      // its result comes back unchanged.
      assertEquals("read <v>xyz</v> as java.lang.String", handler.deserialize(reader, String.class, true));
      // a serializer that re-enters with the value it is writing gets the default handling
      context.setCurrentSerializedData("abc");
      assertFalse(handler.canSerialize("abc"));
   }

   @Test
   void siblingIndexWithAnotherElementBetween() throws Exception {
      // The second b follows a c sibling, so its markup depends on a sibling index that is not
      // thrown off by the c between them.
      StAXXMLReader reader = new StAXXMLReader("<a><b>1</b><c>2</c><b>3</b></a>");
      List<String> nodes = new ArrayList<>();
      while (reader.next() != XMLStreamConstants.END_DOCUMENT) {
         if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
            // The markup includes the element's children, so the first entry is the whole
            // document.
            nodes.add(reader.getCurrentNodeStr());
         }
      }
      assertEquals(List.of("<a><b>1</b><c>2</c><b>3</b></a>", "<b>1</b>", "<c>2</c>", "<b>3</b>"), nodes);
   }

   @Test
   void idReferences() throws Exception {
      StAXXMLReader reader = new StAXXMLReader("<a/>");
      Object value = new Object();
      reader.addDeSerializedObject("7", value);
      // The leading space in the lookup id is ignored, so " 7" finds the object stored under 7.
      assertSame(value, reader.getReferencedObject(" 7"));
      // A non-numeric id and an id never stored both raise XMLParseException, as does storing a
      // second object under an id already in use.
      assertThrows(Handler.XMLParseException.class, () -> reader.getReferencedObject("x"));
      assertThrows(Handler.XMLParseException.class, () -> reader.getReferencedObject("8"));
      assertThrows(Handler.XMLParseException.class, () -> reader.addDeSerializedObject("7", "again"));
   }

   /** A custom serializer component, as an application names it in this.customSerializer. */
   public static class Upper {
      public String serialize(Object value, String format) {
         // The upper-cased value is what the test sees, escaped, in the generator output.
         return value.toString().toUpperCase();
      }

      public Object deserialize(String data, String format, String className) {
         // Echoes its inputs, so the test can see the element markup and class name the handler
         // passed in.
         return "read " + data + " as " + className;
      }
   }
}
