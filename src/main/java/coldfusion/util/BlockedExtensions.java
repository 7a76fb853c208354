package coldfusion.util;

import java.util.Locale;
import java.util.Set;

/**
 * File types never saved from outside: programs, scripts and server pages.
 */
public final class BlockedExtensions {
   private static final Set<String> BLOCKED = Set.of("exe", "com", "bat", "cmd", "msi", "scr", "pif", "dll",
         "vbs", "vbe", "js", "jse", "wsf", "hta", "ps1", "sh", "jar", "class", "cfm", "cfml", "cfc", "jsp", "jspx",
         "php", "asp", "aspx");

   private BlockedExtensions() {
   }

   /** True when the name ends in a blocked extension, in any case, trailing dots and spaces ignored. */
   public static boolean isBlocked(String filename) {
      if (filename == null) {
         return false;
      }
      // Trailing dots and spaces are stripped first, so "run.EXE. " counts as exe.
      String s = filename.replaceAll("[. ]+$", "").toLowerCase(Locale.ROOT);
      // A name with no dot is never blocked, so a file named just "exe" passes.
      return BLOCKED.contains(s.substring(s.lastIndexOf('.') + 1)) && s.contains(".");
   }
}
