/*
 * Adapts name-bound variables to the Map interface: each key passes through String.valueOf before
 * it reaches the abstract name methods, so a null key is looked up as the text "null".
 */
package coldfusion.runtime;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A variable scope seen as a map: get and put go to {@link #resolveName} and {@link #bindName}.
 */
public abstract class Scope extends AbstractMap {
   public abstract void bindName(String name, Object value);

   public abstract Object resolveName(String name);

   public abstract void unbindName(String name);

   public abstract boolean containsName(String name);

   public abstract Iterator getNames();

   public Object get(Object key) {
      return resolveName(String.valueOf(key));
   }

   public Object put(Object key, Object value) {
      // The old value is read before binding so that put returns the previous value, as the Map
      // contract asks; remove does the same before unbinding.
      Object old = resolveName(String.valueOf(key));
      bindName(String.valueOf(key), value);
      return old;
   }

   public Object remove(Object key) {
      Object old = resolveName(String.valueOf(key));
      unbindName(String.valueOf(key));
      return old;
   }

   public boolean containsKey(Object key) {
      return containsName(String.valueOf(key));
   }

   public abstract Set entrySet();
}
