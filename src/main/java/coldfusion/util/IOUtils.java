package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class IOUtils {
   private IOUtils() {
   }

   /** Reads the stream to its end and closes it. */
   public static byte[] toByteArray(InputStream in) throws IOException {
      // The caller's stream is closed even when reading fails.
      try (InputStream s = in) {
         return s.readAllBytes();
      }
   }

   /** Writes the stream to the file, replacing it, and closes the stream. */
   public static void saveFile(File file, InputStream in) throws IOException {
      try (InputStream s = in) {
         // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException for an existing
         // file.
         Files.copy(s, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
   }
}
