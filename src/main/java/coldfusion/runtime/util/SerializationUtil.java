package coldfusion.runtime.util;

import coldfusion.filter.FusionContext;

import java.io.File;

/**
 * Files named to the serializers: an absolute path as it is, a relative one from the folder of
 * the current page.
 */
public final class SerializationUtil {
   private SerializationUtil() {
   }

   public static File getFile(String path) {
      File f = new File(path);
      FusionContext fc = FusionContext.getCurrent();
      // Without a current request or page path, a relative path resolves against the process
      // working directory.
      if (f.isAbsolute() || fc == null || fc.getPagePath() == null) {
         return f.getAbsoluteFile();
      }
      // For example, page /site/app/index.cfm and path "s.proto" give /site/app/s.proto.
      return new File(new File(fc.getPagePath()).getAbsoluteFile().getParentFile(), path);
   }
}
