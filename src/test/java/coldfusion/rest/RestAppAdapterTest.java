/*
 * Covers three REST helpers. The first reads an application's name and REST settings from
 * Application.cfc or Application.cfm, including a parent folder and unreadable settings. The
 * second compiles skeleton classes with javac and loads them through RestSkeletonClassLoader, with
 * skipping on and off. The third reads and rewrites the REST url-pattern in web.xml.
 */
package coldfusion.rest;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;
import coldfusion.rest.classloader.RestSkeletonClassLoader;
import coldfusion.rest.core.AppNameRootPair;
import coldfusion.rest.utils.RESTPathUpdate;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.CFService;
import coldfusion.xml.rpc.CFCServlet;
import coldfusion.xml.rpc.CFComponentSkeleton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.tools.ToolProvider;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestAppAdapterTest {
   @TempDir
   Path root;

   @AfterEach
   void reset() {
      // Clears the thread's current context so that the next test starts without it.
      FusionContext.setCurrent(null);
   }

   @Test
   void readsTheRestSettingsOfAnApplication() throws Exception {
      Path app = Files.createDirectories(root.resolve("shop"));
      Files.createDirectories(app.resolve("api"));
      // cfclocation "./api" is relative to the folder of Application.cfc. generateRestDoc "no" is
      // expected as Boolean.FALSE.
      Files.writeString(app.resolve("Application.cfc"), "component {\n this.name = \"restapp\";\n"
         + " this.restsettings = {cfclocation = \"./api\", skipcfcwitherror = true, generateRestDoc = \"no\"};\n}\n");
      // With no name given, the name comes from this.name.
      AppNameRootPair pair = new AppNameRootPair(null, app.toFile());
      assertEquals("restapp", RestAppAdapter.getAppName(pair));
      assertArrayEquals(new File[] {app.resolve("api").toFile()}, RestAppAdapter.getRestDirectory(pair));
      assertTrue(RestAppAdapter.getSkipCFCOnError(pair));
      assertEquals(Boolean.FALSE, pair.getGenerateRestDoc());

      Path unread = Files.createDirectories(root.resolve("unread"));
      // "often" is not a boolean, so the settings cannot be read. The skip flag then answers true,
      // and keeps answering true on later calls.
      Files.writeString(unread.resolve("Application.cfc"), "component {\n this.restsettings = {skipcfcwitherror = \"often\"};\n}\n");
      AppNameRootPair failed = new AppNameRootPair("unread", unread.toFile());
      assertTrue(RestAppAdapter.getSkipCFCOnError(failed), "settings not read: skip");
      assertTrue(RestAppAdapter.getSkipCFCOnError(failed), "and so on the next call");

      Path cfm = Files.createDirectories(root.resolve("old"));
      Files.writeString(cfm.resolve("Application.cfm"), "<cfapplication name=\"legacy\" sessionmanagement=\"yes\">\n");
      // The pair points at sub, which has no Application file, and the name is expected from the
      // Application.cfm one level up.
      AppNameRootPair legacy = new AppNameRootPair(null, Files.createDirectories(cfm.resolve("sub")).toFile());
      assertEquals("legacy", RestAppAdapter.getAppName(legacy));
      // Application.cfm carries no REST settings, so errors are not skipped.
      assertFalse(RestAppAdapter.getSkipCFCOnError(legacy));

      Files.writeString(cfm.resolve("Application.cfm"), "<cfset x = 1>\n");
      // A cfapplication tag without a name fails. The message must not begin with the
      // class-qualified prefix.
      Exception unnamed = assertThrows(RestAppAdapter.InvalidApplicationException.class, () -> RestAppAdapter.getAppName(new AppNameRootPair(null, cfm.toFile())));
      assertFalse(unnamed.getMessage().startsWith("RestAppAdapter."), unnamed.getMessage());
   }

   @Test
   void loadsTheGeneratedSkeletonOfAComponent() throws Throwable {
      CFService._rootdir = root.toString();
      Path web = Files.createDirectories(root.resolve("wwwroot/a/b"));
      Files.writeString(web.resolve("Svc.cfc"), "component rest=\"true\" {}\n");
      Files.writeString(web.resolve("Other.cfc"), "component rest=\"true\" {}\n");
      Path src = Files.createDirectories(root.resolve("src/a/b")).resolve("Svc.java");
      // The skeleton's package a.b matches the wwwroot/a/b folder of Svc.cfc, which is how the
      // loader is expected to find its class.
      Files.writeString(src, "package a.b; public class Svc extends coldfusion.xml.rpc.CFComponentSkeleton { public String hello() { return \"hi\"; } }");
      Path out = Files.createDirectories(root.resolve("skeletons"));
      // Compiles with the test classpath so that CFComponentSkeleton resolves. A result of 0 means
      // success.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", out.toString(), src.toString()));

      ServletContext sc = new ServletContextHandler().getServletContext();
      // This context attribute tells the loader which folder holds the compiled skeletons.
      sc.setAttribute("coldfusion.rest.servlet.CFRestServlet.outputdir", out.toString());
      CFCServlet servlet = new CFCServlet();
      // A minimal config with no init parameters, enough for init to run.
      servlet.init(new ServletConfig() {
         public String getServletName() {
            return "CFCServlet";
         }

         public ServletContext getServletContext() {
            return sc;
         }

         public String getInitParameter(String name) {
            return null;
         }

         public Enumeration<String> getInitParameterNames() {
            return Collections.emptyEnumeration();
         }
      });
      // The context is tied to the servlet, given a request symbol table, and made current,
      // because resolveFile uses its page context.
      FusionContext fc = new FusionContext();
      fc.setServletObjects(servlet, null, null);
      fc.SymTab_initForRequest(false);
      FusionContext.setCurrent(fc);

      String svc = web.resolve("Svc.cfc").toString();
      TemplateProxy proxy = TemplateProxyFactory.resolveFile(fc.pageContext, new File(svc));
      // The last argument chooses whether a failing component is skipped. Here it is false, so
      // failures would throw.
      Class<?> skeleton = RestSkeletonClassLoader.getAnnotatedClass(svc, proxy, false);
      assertEquals("a.b.Svc", skeleton.getName());
      CFComponentSkeleton instance = RestSkeletonClassLoader.newInstance(svc, fc.pageContext, proxy);
      assertEquals("hi", instance.getClass().getMethod("hello").invoke(instance));

      String other = web.resolve("Other.cfc").toString();
      TemplateProxy otherProxy = TemplateProxyFactory.resolveFile(fc.pageContext, new File(other));
      // Other.cfc has no compiled class. With skipping on the result is null, and with skipping
      // off the missing file is thrown.
      assertNull(RestSkeletonClassLoader.getAnnotatedClass(other, otherProxy, true), "skipped with a log line");
      assertThrows(java.nio.file.NoSuchFileException.class, () -> RestSkeletonClassLoader.getAnnotatedClass(other, otherProxy, false));

      // a skeleton whose method returns a type that is gone is skipped as well
      Path broken = src.resolveSibling("Broken.java");
      Files.writeString(broken, "package a.b; public class Broken extends coldfusion.xml.rpc.CFComponentSkeleton { public Gone get() { return null; } } class Gone {}");
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", out.toString(), broken.toString()));
      // Removing Gone.class leaves Broken with a method whose return type cannot be loaded.
      Files.delete(out.resolve("a/b/Gone.class"));
      String brokenCfc = Files.writeString(web.resolve("Broken.cfc"), "component rest=\"true\" {}\n").toString();
      assertNull(RestSkeletonClassLoader.getAnnotatedClass(brokenCfc, TemplateProxyFactory.resolveFile(fc.pageContext, new File(brokenCfc)), true));
   }

   /**
    * Public id kept in a constant so the test can check that it survives the rewrite.
    */
   private static final String DOCTYPE = "<?xml version=\"1.0\"?>\n<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" "
      + "\"http://java.sun.com/dtd/web-app_2_3.dtd\">\n";

   @Test
   void restUrlPatternInWebXml() throws Exception {
      CFService._rootdir = root.toString();
      Path webxml = Files.createDirectories(root.resolve("WEB-INF")).resolve("web.xml");
      Files.writeString(webxml, DOCTYPE + "<web-app>\n <servlet-mapping id=\"coldfusion_mapping_rest\">\n"
         + "  <servlet-name>CFRestServlet</servlet-name>\n  <url-pattern>/rest/*</url-pattern>\n </servlet-mapping>\n</web-app>\n");
      assertEquals("rest", RESTPathUpdate.getRESTURLPattern(webxml.toString()));
      // The rewrite sets the new pattern, keeps the DOCTYPE public id, and leaves the previous
      // file in web.xml.bak.
      RESTPathUpdate.updateWebXml(webxml.toString(), "rest/api");
      String written = Files.readString(webxml);
      assertTrue(written.contains("<url-pattern>/rest/api/*</url-pattern>"), written);
      assertTrue(written.contains("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN"), written);
      assertTrue(Files.readString(webxml.resolveSibling("web.xml.bak")).contains("<url-pattern>/rest/*</url-pattern>"));
      assertEquals("rest/api", RESTPathUpdate.getRESTURLPattern(webxml.toString()));

      String plain = DOCTYPE + "<web-app>\n <servlet-mapping>\n  <servlet-name>CFRestServlet</servlet-name>\n"
         + "  <url-pattern>/api/*</url-pattern>\n </servlet-mapping>\n</web-app>\n";
      Files.writeString(webxml, plain);
      // This mapping lacks the coldfusion_mapping_rest id, so it is not treated as the REST
      // mapping. The file stays unchanged, and the pattern falls back to "rest".
      RESTPathUpdate.updateWebXml(webxml.toString(), "/services/", false);
      assertEquals(plain, Files.readString(webxml), "no REST mapping: nothing written");
      assertEquals("rest", RESTPathUpdate.getRESTURLPattern(webxml.toString()));
   }
}
