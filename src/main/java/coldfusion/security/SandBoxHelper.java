package coldfusion.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads sandbox permission lists: each entry is a map with CLASS, TARGET and ACTION.
 */
public final class SandBoxHelper {
   private SandBoxHelper() {
   }

   /** The entries whose CLASS is the given permission class. */
   public static List findSecuritySettings(List sandboxes, String permissionClassName) {
      // A null list gives an empty result. Non-map entries are skipped, and CLASS is compared
      // exactly, including case.
      List found = new ArrayList();
      if (sandboxes != null) {
         for (Object entry : sandboxes) {
            if (entry instanceof Map && permissionClassName.equals(((Map) entry).get("CLASS"))) {
               found.add(entry);
            }
         }
      }
      return found;
   }
}
