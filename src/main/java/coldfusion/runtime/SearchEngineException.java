package coldfusion.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * An error of the search engine. Its message from the bundle may name the exception's public
 * fields in braces, for example {@code Collection {corename} was not found}.
 */
public class SearchEngineException extends ApplicationException {
   public SearchEngineException() {
   }

   public SearchEngineException(String message) {
      super(message);
   }

   /**
    * getFields also returns inherited public fields. Each non-static field replaces every {name}
    * of its own name, and a null value prints as "null". Placeholders with no matching field stay
    * as written.
    */
   public String getMessage() {
      String message = super.getMessage();
      for (Field f : getClass().getFields()) {
         if (!Modifier.isStatic(f.getModifiers())) {
            try {
               message = message.replace("{" + f.getName() + "}", String.valueOf(f.get(this)));
            } catch (IllegalAccessException e) {
               // public fields are readable
            }
         }
      }
      return message;
   }
}
