/*
 * Converts between CFML values and JSON text through one shared Jackson ObjectMapper.
 * serializeJSON writes any value, deserializeJSON reads text back and turns maps into Structs and
 * lists into Arrays, and isJSON tests whether text parses. Jackson's errors become
 * ExpressionExceptions that carry Jackson's original message.
 */
package coldfusion.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * CFML JSON: structs and arrays to JSON text and back (objects become Structs, lists Arrays).
 */
public final class JSONUtils {
   private static final ObjectMapper MAPPER = new ObjectMapper();

   private JSONUtils() {
   }

   public static String serializeJSON(Object value) {
      try {
         return MAPPER.writeValueAsString(value);
      } catch (JsonProcessingException e) {
         throw new ExpressionException(e.getOriginalMessage());
      }
   }

   public static boolean isJSON(String text) {
      try {
         MAPPER.readTree(text);
         // Blank text counts as not JSON even when readTree returns without an error; null text
         // ends in the catch.
         return text != null && !text.isBlank();
      } catch (Exception e) {
         return false;
      }
   }

   public static Object deserializeJSON(String text) {
      try {
         return toCF(MAPPER.readValue(text, Object.class));
      } catch (JsonProcessingException e) {
         throw new ExpressionException(e.getOriginalMessage());
      }
   }

   /**
    * Recurses through nested maps and lists, so {"a":[1,{"b":2}]} becomes a Struct holding an
    * Array that holds 1 and a Struct; scalars pass through as Jackson made them.
    */
   private static Object toCF(Object value) {
      if (value instanceof Map) {
         Struct s = new Struct();
         ((Map<?, ?>) value).forEach((k, v) -> s.put(k, toCF(v)));
         return s;
      }
      if (value instanceof List) {
         Array a = new Array();
         ((List<?>) value).forEach(v -> a.add(toCF(v)));
         return a;
      }
      return value;
   }
}
