package coldfusion.tagext.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * File operations of the file tags.
 */
public final class FileUtils {
   private FileUtils() {
   }

   /** Copies the file over any file at the destination. */
   public static void copyFile(File source, String destination) throws IOException {
      // REPLACE_EXISTING lets the copy overwrite an existing regular file. Without it, an existing
      // target makes the copy throw.
      Files.copy(source.toPath(), Path.of(destination), StandardCopyOption.REPLACE_EXISTING);
   }
}
