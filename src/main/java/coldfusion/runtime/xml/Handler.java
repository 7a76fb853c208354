/*
 * Registry picks a handler by asking canSerialize about a value, or canDeSerialize about the type
 * name that getType wrote; failures surface as the two nested checked exceptions.
 */
package coldfusion.runtime.xml;

/**
 * Writes one kind of value as XML and reads it back.
 */
public interface Handler {
   boolean canSerialize(Object obj);

   void serialize(XMLGenerator generator, Object obj, boolean useCustomSerializer) throws SerializationException;

   String getType(Object obj);

   boolean canDeSerialize(String type);

   Object deserialize(XMLReader reader, Class type, boolean useCustomSerializer) throws XMLParseException;

   /**
    * Raised when the XML being read cannot be turned back into a value.
    */
   class XMLParseException extends Exception {
      public XMLParseException(String message) {
         super(message);
      }

      public XMLParseException(String message, Throwable cause) {
         super(message, cause);
      }
   }

   /**
    * Raised when a value cannot be written as XML.
    */
   class SerializationException extends Exception {
      public SerializationException(String message) {
         super(message);
      }

      public SerializationException(String message, Throwable cause) {
         super(message, cause);
      }
   }
}
