package coldfusion.wddx;

import java.util.Base64;

/**
 * Base64 as WDDX binary values use it.
 */
public final class Base64Encoder {
   private Base64Encoder() {
   }

   public static String encode(byte[] data) {
      return java.util.Base64.getEncoder().encodeToString(data);
   }

   /** Decodes Base64, or its URL-safe form; the padding may be left out. */
   public static byte[] decode(String text) {
      String s = text.trim();
      // '-' and '_' occur only in the URL-safe alphabet, so either one selects that decoder.
      boolean urlSafe = s.indexOf('-') >= 0 || s.indexOf('_') >= 0;
      return (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(s);
   }
}
