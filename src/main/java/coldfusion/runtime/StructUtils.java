package coldfusion.runtime;

import coldfusion.util.RB;

/**
 * CFML struct functions.
 */
public final class StructUtils {
   private StructUtils() {
   }

   /** StructInsert: adds the key; a key already there is replaced only when allowOverwrite. */
   public static boolean StructInsert(Struct struct, String key, Object value, boolean allowOverwrite) {
      // containsKey uses the struct's case-ignoring comparator, so "KEY" counts as present when
      // "key" is stored. A refused insert throws; the method never returns false.
      if (!allowOverwrite && struct.containsKey(key)) {
         throw new ApplicationException(RB.getString(StructUtils.class, "StructInsert.KeyExists", key));
      }
      struct.put(key, value);
      return true;
   }
}
