// Stand-in for the CFML engine's skeleton factory: it loads a component's skeleton class through
// the given loader and makes an instance.
package coldfusion.xml.rpc;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;

public final class SkeletonClassLoader {
   private SkeletonClassLoader() {
   }

   public static CFComponentSkeleton newInstance(String path, NeoPageContext pageContext, Object unused, BaseSkeletonClassLoader loader,
      TemplateProxy proxy) throws Throwable {
      if (proxy == null) {
         proxy = TemplateProxyFactory.resolveFile(pageContext, new File(path));
      }
      String name = (String) ((AttributeCollection) proxy.getMetadata()).get("name");
      return (CFComponentSkeleton) loader.loadClass(name).getDeclaredConstructor().newInstance();
   }
}
