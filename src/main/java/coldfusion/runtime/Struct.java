package coldfusion.runtime;

import java.util.TreeMap;

/**
 * A CFML struct: keys are looked up without regard to case.
 */
public class Struct extends TreeMap<Object, Object> {
   public Struct() {
      // Keys compare by their toString() ignoring case, so "Name" and "NAME" are one entry; a null
      // key throws NullPointerException.
      super((a, b) -> a.toString().compareToIgnoreCase(b.toString()));
   }

   /** The flag asks for keys kept in insertion order; this struct keeps them sorted either way. */
   public Struct(boolean ordered) {
      this();
   }
}
