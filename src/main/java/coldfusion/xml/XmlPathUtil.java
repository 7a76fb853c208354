package coldfusion.xml;

import coldfusion.filter.FusionContext;

import java.io.File;

/**
 * Where relative XML and XSL file names are looked up.
 */
public final class XmlPathUtil {
   private XmlPathUtil() {
   }

   /** The folder of the current request's template, or null outside a request. */
   public static String getTemplatePathBaseDir() {
      FusionContext ctx = FusionContext.getCurrent();
      if (ctx == null || ctx.getPagePath() == null) {
         return null;
      }
      // The page path is made absolute first, so that a relative page path still has a parent
      // folder.
      return new File(ctx.getPagePath()).getAbsoluteFile().getParent();
   }
}
