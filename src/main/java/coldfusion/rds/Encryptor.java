package coldfusion.rds;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Reversible obfuscation of RDS passwords, so a client need not send one as plain text: each
 * UTF-8 byte is XORed with a byte of {@code KEY} (repeated) and with its own position, and the
 * result is written as hex. It hides a password from a casual look only; it is not encryption.
 */
public final class Encryptor {
   private static final byte[] KEY = "rds-password-mask".getBytes(StandardCharsets.US_ASCII);

   private Encryptor() {
   }

   public static String encrypt(String password) {
      return HexFormat.of().formatHex(mask(password.getBytes(StandardCharsets.UTF_8)));
   }

   /** Reverses {@link #encrypt}; throws IllegalArgumentException when the text is not hex. */
   public static String decrypt(String text) {
      return new String(mask(HexFormat.of().parseHex(text)), StandardCharsets.UTF_8);
   }

   /**
    * Changes the given array in place and returns it.
    */
   private static byte[] mask(byte[] b) {
      for (int i = 0; i < b.length; i++) {
         // XOR is its own inverse, so this both masks and unmasks; the int index is cut to its low
         // byte, so it repeats every 256 positions.
         b[i] ^= KEY[i % KEY.length] ^ i;
      }
      return b;
   }
}
