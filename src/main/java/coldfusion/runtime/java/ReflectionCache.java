/*
 * Keeps one shared ObjectHandler per Class in a concurrent map; it is built on the first request
 * and never removed.
 */
package coldfusion.runtime.java;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One ObjectHandler per class.
 */
public final class ReflectionCache {
   private static final Map<Class, Introspectable> CACHE = new ConcurrentHashMap<>();

   private ReflectionCache() {
   }

   public static Introspectable get(Class c) {
      return CACHE.computeIfAbsent(c, ObjectHandler::new);
   }
}
