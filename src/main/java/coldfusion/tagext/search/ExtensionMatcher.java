package coldfusion.tagext.search;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Picks files by extension from a comma list such as ".htm, .pdf"; "*.*" or "*" takes all files,
 * "*." files without an extension.
 */
public class ExtensionMatcher {
   private final String[] extensions;

   public ExtensionMatcher(String extensions) {
      // Lowercased once here, so matching ignores case. The split also drops blanks around commas.
      this.extensions = extensions.toLowerCase(Locale.ROOT).split("\\s*,\\s*");
   }

   private boolean matches(String name) {
      String lower = name.toLowerCase(Locale.ROOT);
      for (String ext : extensions) {
         String e = ext.trim();
         // "*." takes only names with no dot at all.
         if (e.equals("*.*") || e.equals("*") || (e.equals("*.") && lower.indexOf('.') < 0)
               || (!e.isEmpty() && lower.endsWith(e.startsWith("*") ? e.substring(1) : e.startsWith(".") ? e : "." + e))) {
            return true;
         }
      }
      return false;
   }

   /** Adds the matching files of dir to out, and those of its sub-folders when recurse is set. */
   public void getFiles(List out, File dir, boolean recurse) {
      File[] files = dir.listFiles();
      // listFiles gives null for a non-directory or on an I/O error. Nothing is added then.
      if (files == null) {
         return;
      }
      // Sorted by path, so files are visited in the same order on every run.
      java.util.Arrays.sort(files);
      for (File f : files) {
         if (f.isDirectory()) {
            if (recurse) {
               getFiles(out, f, true);
            }
         } else if (matches(f.getName())) {
            out.add(f);
         }
      }
   }
}
