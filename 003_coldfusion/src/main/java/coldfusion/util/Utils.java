package coldfusion.util;

import java.io.File;
import java.io.IOException;

public final class Utils {
   private Utils() {
   }

   /** True when the file, links and ".." resolved, is the base folder or lies under it. */
   public static boolean isWithinBase(File file, String base) throws IOException {
      String dir = new File(base).getCanonicalPath();
      String path = file.getCanonicalPath();
      return path.equals(dir) || path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
   }
}
