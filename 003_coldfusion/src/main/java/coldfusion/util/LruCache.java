package coldfusion.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most the given number of entries; the least recently used goes first. A miss
 * fetches the value (fetch may throw, and then nothing is stored).
 */
public abstract class LruCache {
   private final Map<Object, Object> map;

   public LruCache(final int size) {
      map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
         protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
            return size() > size;
         }
      };
   }

   protected abstract Object fetch(Object key);

   public Object get(Object key) {
      synchronized (map) {
         Object v = map.get(key);
         if (v == null) {
            v = fetch(key);
            map.put(key, v);
         }
         return v;
      }
   }

   public Object remove(Object key) {
      synchronized (map) {
         return map.remove(key);
      }
   }
}
