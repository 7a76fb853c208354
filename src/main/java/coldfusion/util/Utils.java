package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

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
      // The separator is appended before the prefix test so that base /a/b does not accept /a/bc.
      // A base that already ends in one, such as a root, is used as it is.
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
         // With a non-empty buffer, read returns at least one byte or -1, so the loop stops only
         // at the end of the stream.
         for (int n; (n = in.read(buf)) > 0; ) {
            crc.update(buf, 0, n);
         }
         return crc.getValue();
      } catch (IOException e) {
         // A CRC-32 value lies between 0 and 2^32-1, so -1 cannot be mistaken for a checksum.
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
      // new File("") made absolute is the working folder; otherwise the page file's parent folder
      // is used.
      File dir = base == null ? new File("").getAbsoluteFile() : new File(base).getAbsoluteFile().getParentFile();
      return new File(dir, path).getPath();
   }

   /**
    * CFML's expandPath: a path starting with / is taken from the web root, any other from the
    * folder of the current page.
    */
   public static String expandPath(String path, coldfusion.runtime.NeoPageContext pageContext) {
      coldfusion.filter.FusionContext fc = pageContext != null ? pageContext.getFusionContext() : coldfusion.filter.FusionContext.getCurrent();
      if (fc == null) {
         // With no page context and no current context, a fresh FusionContext supplies the paths.
         fc = new coldfusion.filter.FusionContext();
      }
      // A leading backslash also counts as relative to the web root.
      if (path.startsWith("/") || path.startsWith("\\")) {
         return fc.getRealPath(path);
      }
      // Without a page path, a relative path resolves from the web root.
      File base = fc.getPagePath() == null ? new File(fc.getRealPath("/")) : new File(fc.getPagePath()).getAbsoluteFile().getParentFile();
      // normalize folds "." and ".." segments: page folder /w/app with "../x" gives /w/x.
      return new File(base, path).toPath().normalize().toString();
   }

   public static String join(String separator, List<String> parts) {
      return String.join(separator, parts);
   }

   /**
    * The file of this name in the folder; with unique, a name not taken yet: "a.txt", then
    * "a_1.txt", "a_2.txt", ...
    */
   public static File getFullName(String dir, String name, boolean unique) {
      File f = new File(dir, name);
      int dot = name.lastIndexOf('.');
      // dot > 0 keeps a leading dot as part of the base, so ".htaccess" becomes ".htaccess_1" and
      // not "_1.htaccess".
      String base = dot > 0 ? name.substring(0, dot) : name;
      String ext = dot > 0 ? name.substring(dot) : "";
      // Without unique the loop never runs, and the name is returned even if that file exists.
      for (int i = 1; unique && f.exists(); i++) {
         f = new File(dir, base + "_" + i + ext);
      }
      return f;
   }

   /**
    * The last segment of an attachment's name (after any / or \), without control characters
    * and trimmed; empty for a name that is missing or leaves nothing but "", "." or "..".
    */
   public static Optional<String> sanitizeAttachmentFilename(String name) {
      if (name == null) {
         return Optional.empty();
      }
      // Control characters and the Unicode line and paragraph separators are removed before the
      // last segment is taken.
      String s = name.replaceAll("[\\p{Cntrl}\\u2028\\u2029]", "");
      // lastIndexOf gives -1 when there is no separator, so +1 keeps the whole name; "a/b\c.txt"
      // gives "c.txt".
      s = s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1).trim();
      return s.isEmpty() || s.equals(".") || s.equals("..") ? Optional.empty() : Optional.of(s);
   }

   /** The text without carriage returns and line feeds. */
   public static String stripCRLF(String s) {
      return s == null ? null : s.replace("\r", "").replace("\n", "");
   }
}
