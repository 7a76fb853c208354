package coldfusion.util;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache whose values the garbage collector may clear; a miss calls {@link #fetch(Object)}.
 */
public abstract class SoftCache {
   private final ConcurrentHashMap<Object, SoftReference<Object>> map = new ConcurrentHashMap<>();

   protected abstract Object fetch(Object key);

   public Object get(Object key) {
      SoftReference<Object> ref = map.get(key);
      Object value = ref == null ? null : ref.get();
      // Null is both a miss and a value the collector cleared; either way fetch runs.
      if (value == null) {
         value = fetch(key);
         if (value != null) {
            // There is no lock, so two threads may fetch the same key; the last put wins.
            map.put(key, new SoftReference<>(value));
         }
      }
      return value;
   }
}
