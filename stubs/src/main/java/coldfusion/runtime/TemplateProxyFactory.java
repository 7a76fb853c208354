// Stand-in for the CFML engine's component loader: a component name here is the name of a Java
// class with a public no-argument constructor, made into a TemplateProxy; a .cfc file becomes the
// stand-in TemplateProxy over its settings (no compiling), named by its path under the web root.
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
      return new TemplateProxy(Class.forName(cfcName).getDeclaredConstructor().newInstance());
   }

   /** The folder component names are taken from. */
   public static File webRoot(NeoPageContext pageContext) {
      FusionContext fc = pageContext != null ? pageContext.getFusionContext() : FusionContext.getCurrent();
      return new File(fc != null ? fc.getRealPath("/") : new FusionContext().getRealPath("/"));
   }
}
