package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A variable scope (URL, form, ...): its variables, and the names that were filled from the
 * request.
 */
public class LocalScope extends AbstractMap<Object, Object> {
   /**
    * The variables live in this Struct, and entrySet and clear work on it directly.
    */
   protected Map<Object, Object> table = new Struct();
   protected Set<String> filledVariables = new HashSet<>();

   /**
    * This overloads AbstractMap.put instead of overriding it. A put with any key that is not
    * statically a String reaches AbstractMap.put, which throws UnsupportedOperationException.
    */
   public Object put(String key, Object value) {
      return putInternal(key, value);
   }

   public Object putInternal(String key, Object value) {
      return table.put(key, value);
   }

   public Object putInternal(Key key, Object value) {
      // A Key is stored under its key string, so both putInternal forms reach the same entry.
      return table.put(key.getKeyString(), value);
   }

   /**
    * Only records names; it adds and checks no variables. clear leaves these names in place.
    */
   public void addFilledKeys(Set<String> keys) {
      filledVariables.addAll(keys);
   }

   /** The variable of that name, in any case. */
   public Object get(Object key) {
      return table.get(key);
   }

   public Set<Map.Entry<Object, Object>> entrySet() {
      return table.entrySet();
   }

   public void clear() {
      table.clear();
   }
}
