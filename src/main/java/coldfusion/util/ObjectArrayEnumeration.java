/*
 * Walks the array with one cursor shared by both interfaces, so next and nextElement advance the
 * same position.
 */
package coldfusion.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The elements of an array, as an iterator and an enumeration.
 */
public class ObjectArrayEnumeration implements Iterator, Enumeration {
   private final Object[] items;
   private int next;

   public ObjectArrayEnumeration(Object[] items) {
      // The array is kept, not copied, so later changes to it show in the walk.
      this.items = items;
   }

   public boolean hasNext() {
      return next < items.length;
   }

   public Object next() {
      // Past the end, next and nextElement both throw here.
      if (next >= items.length) {
         throw new NoSuchElementException();
      }
      return items[next++];
   }

   public boolean hasMoreElements() {
      return hasNext();
   }

   public Object nextElement() {
      return next();
   }
}
