package coldfusion.security;

import java.text.Normalizer;

/** Encodes text for safe use inside HTML, such as user input echoed in an error message. */
public final class ESAPIUtils {
   private ESAPIUtils() {
   }

   /** Escapes the HTML special characters; with canonicalize, folds the text to NFKC first. */
   public static String encodeForHTML(String text, boolean canonicalize) {
      if (text == null) {
         return null;
      }
      if (canonicalize) {
         // Folding runs before escaping, so a fullwidth '＜' becomes '<' and is then escaped as
         // "&lt;".
         text = Normalizer.normalize(text, Normalizer.Form.NFKC);
      }
      StringBuilder sb = new StringBuilder(text.length());
      for (char c : text.toCharArray()) {
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            // The single quote is escaped as well, so the output is also safe inside single-quoted
            // attributes.
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   /** A file path escaped for HTML; separators and drive colons stay as they are. */
   public static String encodeForHTMLFilePath(String path) {
      // Only the five HTML special characters change; '/', '\' and ':' are kept as they are.
      return encodeForHTML(path, false);
   }
}
