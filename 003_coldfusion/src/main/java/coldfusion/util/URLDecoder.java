package coldfusion.util;

import java.nio.charset.StandardCharsets;

/**
 * URL decoding in UTF-8.
 */
public final class URLDecoder {
   private URLDecoder() {
   }

   public static String decode(String s) {
      return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
   }
}
