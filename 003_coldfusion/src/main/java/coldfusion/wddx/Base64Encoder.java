package coldfusion.wddx;

import java.util.Base64;

/**
 * Base64 as WDDX binary values use it.
 */
public final class Base64Encoder {
   private Base64Encoder() {
   }

   /** Decodes standard Base64; an invalid string throws IllegalArgumentException. */
   public static byte[] decode(String s) {
      return Base64.getDecoder().decode(s.trim());
   }
}
