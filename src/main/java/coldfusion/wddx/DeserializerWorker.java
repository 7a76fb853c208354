/*
 * Parses a WDDX packet with the SAX parser from XmlUtils and builds CFML values as elements open
 * and close. Each opening element pushes a Frame that holds its container or typed value and
 * collects its text. On close, the frame is popped and its value goes to the parent: appended when
 * the parent holds an Array, kept as the packet result under data, or held as the frame's result
 * for a var. The nesting, array-length and value-count limits are read once per worker.
 */
package coldfusion.wddx;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructTypes;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a WDDX packet (cfwddx action="wddx2cfml") into CFML values: string, number, boolean,
 * dateTime, binary, null, array, struct and recordset (a struct of field name to column array).
 * A type attribute naming a struct type or class goes through WddxFilter first; the nesting of
 * structs, arrays and recordsets, the array lengths and the number of values are held to the
 * filter's limits.
 */
public class DeserializerWorker extends DefaultHandler {
   /**
    * Open frames, innermost on top; char elements never get a frame.
    */
   private final Deque<Frame> stack = new ArrayDeque<>();
   private final long maxDepth = WddxFilter.getMaxDepth();
   private final long maxArrayLength = WddxFilter.getMaxArrayLength();
   private final long maxTotalElements = WddxFilter.getMaxTotalElements();
   /**
    * depth is the number of open struct, array and recordset elements; elements counts every value
    * element read so far.
    */
   private long depth;
   private long elements;
   /**
    * The value directly under data; it stays null when data holds none.
    */
   private Object result;

   public static Object deserialize(String packet) throws InvalidWddxPacketException {
      DeserializerWorker worker = new DeserializerWorker();
      try {
         XmlUtils.getSecureSAXFactory().newSAXParser().parse(new InputSource(new StringReader(packet)), worker);
      } catch (InvalidWddxPacketException e) {
         throw e;
      } catch (Exception e) {
         throw new InvalidWddxPacketException(RB.getString(DeserializerWorker.class, "DeserializerWorker.Malformed", e.getMessage()));
      }
      return worker.result;
   }

   public void startElement(String uri, String localName, String qName, Attributes attrs) {
      Object value = null;
      switch (qName) {
         case "struct":
         case "recordset":
            // The type is checked before any struct is made, so newStruct only gets names the
            // filter accepts.
            String type = attrs.getValue("type");
            if (!WddxFilter.validateAllowedClass(type, true)) {
               throw new InvalidWddxPacketException(String.format(WddxFilter.INVALID_PACKAGE_EXCEPTION, type));
            }
            value = qName.equals("struct") ? newStruct(type) : new Struct();
            // Each recordset column starts as an empty Array under its trimmed field name, e.g.
            // fieldNames="id, name" gives keys id and name.
            if (qName.equals("recordset")) {
               for (String field : attrs.getValue("fieldNames").split(",")) {
                  ((Map) value).put(field.trim(), new Array());
               }
            }
            // fall through: structs and recordsets count as containers, like arrays
         case "array":
            if (qName.equals("array")) {
               String length = attrs.getValue("length");
               // A declared length over the limit fails before any item is read; with a limit of
               // 1000, length="5000" stops here.
               if (length != null && Long.parseLong(length.trim()) > maxArrayLength) {
                  fail("DeserializerWorker.ArrayTooLong", maxArrayLength);
               }
               value = new Array();
            }
            // Structs and recordsets fall through to here, so all three container kinds count
            // toward depth and the value total.
            if (++depth > maxDepth) {
               fail("DeserializerWorker.TooDeep", maxDepth);
            }
            count();
            break;
         case "boolean":
            value = Cast._boolean(attrs.getValue("value"));
            count();
            break;
         case "string":
         case "number":
         case "dateTime":
         case "binary":
         case "null":
            count();
            break;
         case "char":
            // Adds the character named by the hex code to the enclosing text, e.g. code="0A" adds
            // a line feed; it pushes no frame, matching the early return in endElement.
            stack.peek().text.append((char) Integer.parseInt(attrs.getValue("code"), 16));
            return;
         case "field":
            // A field frame holds the recordset column of that name, so its values are appended to
            // that column; a name not in fieldNames gives null, and the value then lands in the
            // field frame's result.
            value = ((Map) stack.peek().value).get(attrs.getValue("name"));
            break;
         default:
            break;
      }
      Frame frame = new Frame(qName, value);
      frame.name = attrs.getValue("name");
      stack.push(frame);
   }

   public void characters(char[] ch, int start, int length) {
      if (!stack.isEmpty()) {
         stack.peek().text.append(ch, start, length);
      }
   }

   public void endElement(String uri, String localName, String qName) {
      if (qName.equals("char")) {
         return;
      }
      Frame frame = stack.pop();
      String text = frame.text.toString();
      Object value = frame.value;
      switch (qName) {
         case "struct":
         case "array":
         case "recordset":
            depth--;
            break;
         case "string":
            value = text;
            break;
         case "number":
            try {
               value = Double.valueOf(text.trim());
            } catch (NumberFormatException e) {
               fail("DeserializerWorker.Malformed", text);
            }
            break;
         case "dateTime":
            try {
               // A dateTime text that Cast cannot read is kept as trimmed text rather than
               // failing.
               value = Cast._Date(text);
            } catch (RuntimeException e) {
               value = text.trim();
            }
            break;
         case "binary":
            // The MIME decoder skips line breaks in the Base64 text.
            value = Base64.getMimeDecoder().decode(text.trim());
            break;
         case "var":
            ((Map) stack.peek().value).put(frame.name, frame.result);
            return;
         case "boolean":
         case "null":
            break;
         default:
            return;
      }
      Frame parent = stack.peek();
      if (parent.value instanceof Array) {
         Array array = (Array) parent.value;
         array.add(value);
         // Checking after each add also covers arrays without a length attribute, and recordset
         // columns.
         if (array.size() > maxArrayLength) {
            fail("DeserializerWorker.ArrayTooLong", maxArrayLength);
         }
      } else if (parent.element.equals("data")) {
         result = value;
      } else {
         parent.result = value;
      }
   }

   private void count() {
      if (++elements > maxTotalElements) {
         fail("DeserializerWorker.TooManyElements", maxTotalElements);
      }
   }

   /** A plain struct, one of the struct types, or an instance of the Map class the packet names. */
   private static Map newStruct(String type) {
      // Struct type names are compared without regard to case.
      if (type == null) {
         return new Struct();
      }
      if (type.equalsIgnoreCase(StructTypes.CASESENSITIVE.getValue())) {
         return new HashMap();
      }
      if (type.equalsIgnoreCase(StructTypes.ORDERED.getValue())
            || type.equalsIgnoreCase(StructTypes.ORDEREDCASESENSITIVE.getValue())) {
         return new LinkedHashMap();
      }
      // Any other type is taken as a class name and built with its no-argument constructor; a
      // class that cannot be loaded or made, or is not a Map, ends in NotAStruct.
      try {
         Object struct = Class.forName(type).getDeclaredConstructor().newInstance();
         if (struct instanceof Map) {
            return (Map) struct;
         }
      } catch (Exception | LinkageError e) {
         // not a class that can be made
      }
      throw new InvalidWddxPacketException(RB.getString(DeserializerWorker.class, "DeserializerWorker.NotAStruct", type));
   }

   /**
    * Always throws; the message is looked up in the resource bundle with the limit or the text as
    * its argument.
    */
   private static void fail(String key, Object arg) {
      throw new InvalidWddxPacketException(RB.getString(DeserializerWorker.class, key, arg));
   }

   private static final class Frame {
      final String element;
      final Object value;
      final StringBuilder text = new StringBuilder();
      String name;
      Object result;

      Frame(String element, Object value) {
         this.element = element;
         this.value = value;
      }
   }

   public static class InvalidWddxPacketException extends ApplicationException {
      public InvalidWddxPacketException(String message) {
         super(message);
      }
   }
}
