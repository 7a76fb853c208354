package coldfusion.runtime.java;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The last exception a Java object threw (for a static method, the one under the null key).
 */
public final class ExceptionCache {
   /**
    * Weak keys drop an entry once its target is no longer referenced elsewhere. The null key used
    * for static calls stays until it is replaced.
    */
   private static final Map<Object, Throwable> LAST = Collections.synchronizedMap(new WeakHashMap<>());

   private ExceptionCache() {
   }

   public static void push(Object target, Throwable t) {
      // Only the latest exception per target is kept; a later push replaces it.
      LAST.put(target, t);
   }

   public static Throwable get(Object target) {
      return LAST.get(target);
   }
}
