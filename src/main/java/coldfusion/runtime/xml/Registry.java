package coldfusion.runtime.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The default handlers, asked in turn for the value or type name at hand.
 */
public class Registry {
   /**
    * Handlers are asked in insertion order, so one added earlier takes precedence over later ones
    * that accept the same value or type.
    */
   private final List<Handler> handlers = new ArrayList<>();

   public Registry() {
      handlers.add(new DocumentHandler(this));
   }

   public Handler getDefaultSerializer(Object obj) {
      for (Handler h : handlers) {
         if (h.canSerialize(obj)) {
            return h;
         }
      }
      // Null means no handler accepts the value, and callers must handle that case.
      return null;
   }

   public Handler getDefaultDeserializer(String type) {
      for (Handler h : handlers) {
         // A null type returns null without consulting any handler.
         if (type != null && h.canDeSerialize(type)) {
            return h;
         }
      }
      return null;
   }
}
