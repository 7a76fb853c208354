package coldfusion.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Hashtable whose string keys are found whatever their case and enumerate in the order they
 * were first put. keys() enumerates a copy, so entries may be removed while it runs.
 */
public class OrderedCaseInsensitiveHashtable extends Hashtable {
   private final Map<Object, Object> names = new LinkedHashMap<>();

   private static Object fold(Object key) {
      // Only String keys are folded. Other keys are compared as they are.
      return key instanceof String ? ((String) key).toLowerCase() : key;
   }

   public synchronized Object put(Object key, Object value) {
      // putIfAbsent keeps the first spelling and position: putting "Name" then "NAME" enumerates
      // "Name".
      names.putIfAbsent(fold(key), key);
      return super.put(fold(key), value);
   }

   public synchronized Object get(Object key) {
      return super.get(fold(key));
   }

   public synchronized boolean containsKey(Object key) {
      return super.containsKey(fold(key));
   }

   public synchronized Object remove(Object key) {
      // Dropped from the order too, so putting the key again puts it last.
      names.remove(fold(key));
      return super.remove(fold(key));
   }

   public synchronized Enumeration keys() {
      return Collections.enumeration(new java.util.ArrayList<>(names.values()));
   }
}
