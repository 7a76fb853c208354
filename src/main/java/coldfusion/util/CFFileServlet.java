package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;

/**
 * The temporary files served to browsers.
 */
public final class CFFileServlet {
   private CFFileServlet() {
   }

   /** Deletes the folders in dir not changed for expirySeconds. */
   public static void cleanupTempCache(File dir, int expirySeconds) {
      // Null when dir is missing or unreadable, which is treated as no folders.
      File[] folders = dir.listFiles(File::isDirectory);
      // Multiplied as long, so large values do not overflow int. For example, 3600 seconds gives
      // 3,600,000 ms.
      long limit = System.currentTimeMillis() - expirySeconds * 1000L;
      for (File f : folders == null ? new File[0] : folders) {
         if (f.lastModified() < limit) {
            try (var paths = Files.walk(f.toPath())) {
               // Reverse order deletes children before their parent directory, so each directory
               // is empty when its turn comes.
               paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            } catch (IOException e) {
               // left for the next cleanup
            }
         }
      }
   }
}
