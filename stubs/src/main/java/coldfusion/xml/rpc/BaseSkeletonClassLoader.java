// Stand-in for the CFML engine's skeleton class loader. The engine generates a Java skeleton
// class for a component; here the generator is missing, so the skeleton must already be compiled
// in the output folder (<outputdir>/<dotted/name>.class), from where it is loaded.
package coldfusion.xml.rpc;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public abstract class BaseSkeletonClassLoader extends ClassLoader {
   static {
      registerAsParallelCapable();
   }

   protected final String outputdir;
   protected final NeoPageContext pageContext;

   public BaseSkeletonClassLoader(String outputdir, NeoPageContext pageContext, boolean rest) {
      super(Thread.currentThread().getContextClassLoader());
      this.outputdir = outputdir;
      this.pageContext = pageContext;
   }

   /** A component name as a Java class name: characters Java does not allow become '_'. */
   public static String toSafeJavaName(String name) {
      if (name == null) {
         return null;
      }
      StringBuilder b = new StringBuilder();
      for (String part : name.split("\\.", -1)) {
         if (b.length() > 0) {
            b.append('.');
         }
         for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            b.append(i == 0 ? (Character.isJavaIdentifierStart(c) ? c : '_') : (Character.isJavaIdentifierPart(c) ? c : '_'));
         }
      }
      return b.toString();
   }

   protected Class findClass(String className) throws ClassNotFoundException {
      AttributeCollection metadata;
      try {
         metadata = (AttributeCollection) resolveProxy(className, pageContext).getMetadata();
      } catch (Throwable t) {
         throw new ClassNotFoundException(className, t);
      }
      Class c = getSkeletonMetadata(metadata);
      if (c != null) {
         return c;
      }
      String javaName = toSafeJavaName(className);
      File f = new File(outputdir, javaName.replace('.', File.separatorChar) + ".class");
      try {
         byte[] b = Files.readAllBytes(f.toPath());
         c = defineClass(javaName, b, 0, b.length);
      } catch (IOException e) {
         throw new ClassNotFoundException(className, e);
      }
      updateSkeletonMetadata(metadata, c);
      return c;
   }

   protected void updateSkeletonMetadata(AttributeCollection metadata, Class clazz) {
      metadata.put("skeleton", clazz);
   }

   protected Class getSkeletonMetadata(AttributeCollection metadata) {
      return (Class) metadata.get("skeleton");
   }

   protected TemplateProxy resolveProxy(String className, NeoPageContext pageContext) throws Throwable {
      return TemplateProxyFactory.resolveFile(pageContext, new File(TemplateProxyFactory.webRoot(pageContext), className.replace('.', File.separatorChar) + ".cfc"));
   }
}
