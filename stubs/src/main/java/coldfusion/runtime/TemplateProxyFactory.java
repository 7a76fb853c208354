// Stand-in for the CFML engine's component loader: it finds a .cfc by file or by dotted name
// under the web root and makes the stand-in TemplateProxy for it (no compiling).
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.io.File;
import java.io.FileNotFoundException;

public final class TemplateProxyFactory {
   private TemplateProxyFactory() {
   }

   public static TemplateProxy resolveFile(NeoPageContext pageContext, File file) throws Throwable {
      if (!file.isFile()) {
         throw new FileNotFoundException(file.getPath());
      }
      String root = webRoot(pageContext).getCanonicalPath() + File.separator;
      String path = file.getCanonicalPath();
      String name = path.startsWith(root) ? path.substring(root.length()) : file.getName();
      return new TemplateProxy(file, name.substring(0, name.length() - 4).replace(File.separatorChar, '.'));
   }

   public static TemplateProxy resolveName(String cfcName, NeoPageContext pageContext) throws Throwable {
      return resolveFile(pageContext, new File(webRoot(pageContext), cfcName.replace('.', File.separatorChar) + ".cfc"));
   }

   private static File webRoot(NeoPageContext pageContext) {
      FusionContext fc = pageContext != null ? pageContext.getFusionContext() : FusionContext.getCurrent();
      return new File(fc != null ? fc.getRealPath("/") : new FusionContext().getRealPath("/"));
   }
}
