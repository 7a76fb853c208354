package coldfusion.util;

import java.net.URLConnection;

/**
 * MIME types from file names.
 */
public final class MimeTypeUtils {
   private MimeTypeUtils() {
   }

   /** The type the file name's extension implies; "text/html" for CFML pages; "" when unknown. */
   public static String guessMimeType(String fileName) {
      String lower = fileName.toLowerCase();
      // Checked case-insensitively before the JDK lookup: "Index.CFM" gives "text/html".
      if (lower.endsWith(".cfm") || lower.endsWith(".cfc")) {
         return "text/html";
      }
      String type = URLConnection.guessContentTypeFromName(fileName);
      return type == null ? "" : type;
   }
}
