package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {
   private IOUtils() {
   }

   /** Reads the stream to its end and closes it. */
   public static byte[] toByteArray(InputStream in) throws IOException {
      try (InputStream s = in) {
         return s.readAllBytes();
      }
   }
}
