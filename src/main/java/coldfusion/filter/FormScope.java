package coldfusion.filter;

import coldfusion.runtime.Struct;

import java.util.Map;

/**
 * The form scope of a request.
 */
public class FormScope {
   private FormScope() {
   }

   /**
    * Adds a field derived from a posted field (such as the columns of a cfgrid): a dotted name
    * is stored in nested structs, so "G1.ORIGINAL.ID" becomes form.G1.ORIGINAL.ID.
    */
   @SuppressWarnings("unchecked")
   public static void putDerivedField(Map form, String name, Object value, String source, String originalField) {
      Map<Object, Object> target = form;
      // A name without dots is stored directly. split drops trailing empty parts, so "A." stores
      // under "A". A name of only dots gives no parts and throws ArrayIndexOutOfBoundsException.
      String[] parts = name.split("\\.");
      for (int i = 0; i < parts.length - 1; i++) {
         Object next = target.get(parts[i]);
         // A non-map value at an inner name is replaced by a new Struct and lost.
         if (!(next instanceof Map)) {
            next = new Struct();
            target.put(parts[i], next);
         }
         target = (Map<Object, Object>) next;
      }
      target.put(parts[parts.length - 1], value);
   }
}
