package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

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

   /** The CRC-32 of a file's bytes; -1 when it cannot be read. */
   public static long getFileCheckSum(File file) {
      CRC32 crc = new CRC32();
      try (InputStream in = Files.newInputStream(file.toPath())) {
         byte[] buf = new byte[8192];
         for (int n; (n = in.read(buf)) > 0; ) {
            crc.update(buf, 0, n);
         }
         return crc.getValue();
      } catch (IOException e) {
         return -1;
      }
   }

   /** The path of the running page (the request's translated path), or null without a request. */
   public static String getBaseTemplatePath(PageContext pageContext) {
      if (pageContext == null || !(pageContext.getRequest() instanceof HttpServletRequest)) {
         return null;
      }
      return ((HttpServletRequest) pageContext.getRequest()).getPathTranslated();
   }

   /**
    * An absolute path as it is; a relative one against the folder of the running page (or the
    * working folder without one).
    */
   public static String getFileFullPath(String path, PageContext pageContext, boolean isFile) {
      if (path == null || new File(path).isAbsolute() || path.contains("://")) {
         return path;
      }
      String base = getBaseTemplatePath(pageContext);
      File dir = base == null ? new File("").getAbsoluteFile() : new File(base).getAbsoluteFile().getParentFile();
      return new File(dir, path).getPath();
   }
}
