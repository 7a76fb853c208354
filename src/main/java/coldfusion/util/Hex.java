package coldfusion.util;

import java.util.HexFormat;

public final class Hex {
   private Hex() {
   }

   /** Lower-case hex digits, two a byte. */
   public static String bytesToHex(byte[] bytes) {
      // An empty array gives ""; {0x0A, (byte)0xFF} gives "0aff".
      return HexFormat.of().formatHex(bytes);
   }
}
