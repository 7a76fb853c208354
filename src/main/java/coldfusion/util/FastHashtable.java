package coldfusion.util;

import java.util.Hashtable;

/**
 * A Hashtable; keys() and elements() enumerate in the same order.
 */
public class FastHashtable extends Hashtable {
   public FastHashtable() {
   }

   /**
    * Passed to Hashtable; a negative capacity throws IllegalArgumentException.
    */
   public FastHashtable(int initialCapacity) {
      super(initialCapacity);
   }
}
