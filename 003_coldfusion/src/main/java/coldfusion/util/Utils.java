package coldfusion.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public final class Utils {
   private Utils() {
   }

   public static File getCanonicalFile(File file) throws IOException {
      return file.getCanonicalFile();
   }
}
