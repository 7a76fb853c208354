package coldfusion.util;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * File and request helpers.
 */
public final class Utils {
   private Utils() {
   }

   /** Whether f is baseDir or lies under it, after both are made canonical. */
   public static boolean isWithinBase(File f, String baseDir) throws IOException {
      String path = f.getCanonicalPath();
      String base = new File(baseDir).getCanonicalPath();
      return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
   }

   /** The raw (still URL-encoded) query string of the request, or null. */
   public static String getQueryString(HttpServletRequest request) {
      return request.getQueryString();
   }

   /**
    * CFML's expandPath: a path starting with / is taken from the web root, any other from the
    * folder of the current page.
    */
   public static String expandPath(String path, coldfusion.runtime.NeoPageContext pageContext) {
      coldfusion.filter.FusionContext fc = pageContext != null ? pageContext.getFusionContext() : coldfusion.filter.FusionContext.getCurrent();
      if (fc == null) {
         fc = new coldfusion.filter.FusionContext();
      }
      if (path.startsWith("/") || path.startsWith("\\")) {
         return fc.getRealPath(path);
      }
      File base = fc.getPagePath() == null ? new File(fc.getRealPath("/")) : new File(fc.getPagePath()).getAbsoluteFile().getParentFile();
      return new File(base, path).toPath().normalize().toString();
   }
}
