package coldfusion.util;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;

import java.io.File;

/**
 * CFML helpers.
 */
public final class Utils {
   private Utils() {
   }

   /**
    * CFML's expandPath: a path starting with / is taken from the web root, any other from the
    * folder of the current page.
    */
   public static String expandPath(String path, NeoPageContext pageContext) {
      FusionContext fc = pageContext != null ? pageContext.getFusionContext() : FusionContext.getCurrent();
      if (fc == null) {
         fc = new FusionContext();
      }
      if (path.startsWith("/") || path.startsWith("\\")) {
         return fc.getRealPath(path);
      }
      File base = fc.getPagePath() == null ? new File(fc.getRealPath("/")) : new File(fc.getPagePath()).getAbsoluteFile().getParentFile();
      return new File(base, path).toPath().normalize().toString();
   }
}
