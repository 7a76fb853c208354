package coldfusion.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public final class URLDecoder {
   private URLDecoder() {
   }

   /** Form decoding in UTF-8 ('+' is a space), the reverse of URLEncoder.encode. */
   public static String decode(String s) {
      // Unlike decode(s, charset), '+' becomes a space here.
      return java.net.URLDecoder.decode(s, java.nio.charset.StandardCharsets.UTF_8);
   }

   /**
    * Turns each %xx into its byte and reads the bytes in the charset. A '+' stays a '+' (as in
    * RFC 2231 names); a '%' not followed by two hex digits is kept as it is.
    */
   public static String decode(String s, String charset) throws UnsupportedEncodingException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The text is taken as bytes in the charset first, so unescaped non-ASCII characters come
      // back unchanged.
      byte[] bytes = s.getBytes(charset);
      for (int i = 0; i < bytes.length; i++) {
         // i + 2 < length ensures two bytes follow. "%41" gives "A", while "a%2" is kept as it is.
         if (bytes[i] == '%' && i + 2 < bytes.length
               && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0) {
            out.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
            i += 2;
         } else {
            out.write(bytes[i]);
         }
      }
      return new String(out.toByteArray(), charset);
   }
}
