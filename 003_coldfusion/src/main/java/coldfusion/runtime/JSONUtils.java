package coldfusion.runtime;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class JSONUtils {
   private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

   private JSONUtils() {
   }

   /** IsJSON: true when the whole text is one JSON value. */
   public static boolean isJSON(String text) {
      try {
         JsonNode node = MAPPER.readTree(text);
         return node != null && !node.isMissingNode();
      } catch (IOException e) {
         return false;
      }
   }
}
