package coldfusion.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most a given number of entries that drops the least recently used one. On a
 * miss, get calls fetch and keeps its result.
 */
public class LruCache {
   private final Map<Object, Object> map;

   public LruCache(int size) {
      // Access order: get moves an entry to the end, so the eldest is the least recently used.
      map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
         protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
            return size() > size;
         }
      };
   }

   /**
    * Returns null, so the base class caches nothing.
    */
   protected Object fetch(Object key) {
      return null;
   }

   public synchronized Object get(Object key) {
      Object value = map.get(key);
      // Null means a miss, so a key whose fetch returns null is fetched again on every get.
      if (value == null) {
         value = fetch(key);
         if (value != null) {
            map.put(key, value);
         }
      }
      return value;
   }

   public synchronized Object remove(Object key) {
      return map.remove(key);
   }
}
