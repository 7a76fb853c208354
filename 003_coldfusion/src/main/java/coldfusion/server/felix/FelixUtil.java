package coldfusion.server.felix;

import coldfusion.server.CFService;

import java.io.File;

/**
 * The server's optional modules: a module is installed when its bundle (a jar whose name starts
 * with the module's name) is in {@code <root>/bundles}.
 */
public final class FelixUtil {
   private FelixUtil() {
   }

   public static boolean installed(String module, Object context) {
      File[] bundles = new File(CFService.getRoot(), "bundles").listFiles((d, n) -> n.startsWith(module) && n.endsWith(".jar"));
      return bundles != null && bundles.length > 0;
   }
}
