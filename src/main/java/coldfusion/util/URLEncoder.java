/*
 * URL-encodes text as UTF-8 form data through the JDK encoder, so a space becomes '+'.
 */
package coldfusion.util;

import java.nio.charset.StandardCharsets;

/**
 * URL encoding in UTF-8.
 */
public final class URLEncoder {
   private URLEncoder() {
   }

   public static String encode(String s) {
      return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
   }
}
