/*
 * A CFML array is an ArrayList of objects; addElement appends just as add does.
 */
package coldfusion.runtime;

import java.util.ArrayList;

/**
 * A CFML array.
 */
public class Array extends ArrayList<Object> {
   public Array() {
   }

   public Array(int capacity) {
      super(capacity);
   }

   public void addElement(Object value) {
      add(value);
   }
}
