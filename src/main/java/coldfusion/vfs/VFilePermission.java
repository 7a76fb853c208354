package coldfusion.vfs;

import java.security.Permission;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Access to a file on a virtual file system. As with FilePermission, a name ending in
 * {@code /*} covers the files of that folder and one ending in {@code /-} everything under it;
 * actions are read, write, delete and execute.
 */
public final class VFilePermission extends Permission {
   private final Set<String> actions = new TreeSet<>();

   public VFilePermission(String path, String actions) {
      super(normalize(path));
      // Action names are lower-cased and trimmed, and empty ones from ",," are dropped. The sorted
      // set gives getActions a fixed order.
      for (String a : actions.toLowerCase(Locale.ROOT).split(",")) {
         if (!a.trim().isEmpty()) {
            this.actions.add(a.trim());
         }
      }
   }

   private static String normalize(String path) {
      // Backslashes become slashes before any matching.
      String p = path.trim().replace('\\', '/');
      int colon = p.indexOf(':');
      if (colon > 0) {
         String rest = p.substring(colon + 1);
         // ram:/a, ram://a and ram:///a name the same file
         p = p.substring(0, colon).toLowerCase(Locale.ROOT) + ":///" + rest.replaceFirst("^/+", "");
      }
      return p.length() > 1 && p.endsWith("/") && !p.endsWith(":///") ? p.substring(0, p.length() - 1) : p;
   }

   public boolean implies(Permission p) {
      // The held actions must include every requested one, so a request with no actions passes
      // this test.
      if (!(p instanceof VFilePermission) || !actions.containsAll(((VFilePermission) p).actions)) {
         return false;
      }
      String mine = getName();
      String other = p.getName();
      if (mine.endsWith("/-")) {
         return other.startsWith(mine.substring(0, mine.length() - 1));
      }
      if (mine.endsWith("/*")) {
         String folder = mine.substring(0, mine.length() - 1);
         return other.startsWith(folder) && other.indexOf('/', folder.length()) < 0;
      }
      return mine.equals(other);
   }

   public String getActions() {
      return String.join(",", actions);
   }

   public boolean equals(Object o) {
      return o instanceof VFilePermission && getName().equals(((VFilePermission) o).getName())
         && actions.equals(((VFilePermission) o).actions);
   }

   public int hashCode() {
      return Arrays.asList(getName(), actions).hashCode();
   }
}
