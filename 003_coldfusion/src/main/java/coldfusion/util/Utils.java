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

   public static File getCanonicalFile(File file) throws IOException {
      return file.getCanonicalFile();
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
}
