/*
 * Exercises the factory that wraps Java classes as invokable proxies for a page request. It covers
 * method calls with argument conversion, Java serialisation of a proxy, sandbox checks by the
 * installed security service, a runtime setting that refuses server classes outside one directory,
 * and the errors for bad classes, methods and arguments. Each test first builds a request through
 * page, then asks proxy for a wrapper bound to that request's page context. The after-each hook
 * clears the current context and restores a dummy security service, so sandbox settings made by
 * one test do not reach the next.
 */
package coldfusion.runtime.java;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.security.DummySecurityService;
import coldfusion.security.SecurityManager;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessControlException;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaProxyFactoryTest {
   @TempDir
   Path root;

   /**
    * Order matters here. The root must be set and the runtime settings file written before the
    * service starts, because the settings decide later behaviour. The context is made current only
    * after its page path and symbol table are set. The path is relative to the temporary root, and
    * its directory decides which rules apply in the disabled-service-factory test.
    */
   private FusionContext page(String path, String runtimeJson) throws Exception {
      CFService._rootdir = root.toString();
      Files.createDirectories(root.resolve("lib"));
      Files.writeString(root.resolve("lib/neo-runtime.json"), runtimeJson);
      RuntimeServiceImpl rs = new RuntimeServiceImpl();
      rs.start();
      ServiceFactory.setRuntimeService(rs);
      FusionContext fc = new FusionContext();
      fc.setPagePath(root.resolve(path).toString());
      fc.SymTab_initForRequest(false);
      FusionContext.setCurrent(fc);
      return fc;
   }

   private static Invokable proxy(FusionContext fc, String cls) throws Throwable {
      // The page context goes to the factory in a map under the key pageContext. The class name is
      // resolved in this call, so an unknown name fails here rather than at the first invoke.
      return new JavaProxyFactory().getProxy(cls, Map.of("pageContext", fc.pageContext));
   }

   @AfterEach
   void reset() {
      // Restoring the dummy service stops the sandbox manager installed by the first test from
      // refusing calls in later tests.
      FusionContext.setCurrent(null);
      ServiceFactory.setSecurityService(new DummySecurityService());
   }

   @Test
   void createsCallsAndSerialisesUnderTheSecurityService() throws Throwable {
      FusionContext fc = page("wwwroot/index.cfm", "{}");
      Invokable sb = proxy(fc, "java.lang.StringBuilder");
      // init runs the constructor, here StringBuilder(String), so later calls act on an object
      // that already holds x.
      sb.invoke("init", new Object[] {"x"}, fc.pageContext);
      sb.invoke("append", new Object[] {"y"}, fc.pageContext);
      sb.invoke("setLength", new Object[] {"1"}, fc.pageContext); // CFML string to int
      // append made the content xy, and setLength with the converted 1 cut it back to x.
      assertEquals("x", sb.invoke("toString", new Object[0], fc.pageContext));

      JavaProxy list = (JavaProxy) proxy(fc, "java.util.ArrayList");
      list.invoke("add", new Object[] {"a"}, fc.pageContext);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         // The proxy itself is serialised, not only the wrapped list. back is a separate copy
         // that, unlike list, was not created in the current request.
         out.writeObject(list);
      }
      JavaProxy back = (JavaProxy) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

      // With sandboxing on and an empty sandbox list, the call on the deserialised proxy is
      // refused. The entry written below shows which permission it needs.
      Files.writeString(root.resolve("lib/neo-security.json"), "{\"sandboxSecurityEnabled\": true, \"sandboxes\": []}");
      SecurityManager sm = new SecurityManager();
      sm.start();
      ServiceFactory.setSecurityService(sm);
      assertThrows(AccessControlException.class, () -> back.invoke("size", new Object[0], fc.pageContext));
      assertEquals(1, list.invoke("size", new Object[0], fc.pageContext), "a proxy made in this request is not re-checked");

      // Granting java.lang.RuntimePermission with target coldfusion.createObject.java lets the
      // deserialised proxy be used again.
      Files.writeString(root.resolve("lib/neo-security.json"), "{\"sandboxSecurityEnabled\": true, \"sandboxes\": "
         + "[{\"CLASS\": \"java.lang.RuntimePermission\", \"TARGET\": \"coldfusion.createObject.java\", \"ACTION\": \"\"}]}");
      // Calling start again rereads the file, so the manager already installed picks up the new
      // entry without being registered a second time.
      sm.start();
      assertEquals(1, back.invoke("size", new Object[0], fc.pageContext));
   }

   @Test
   void serverClassesAreRefusedOutsideCfideWhenTheServiceFactoryIsDisabled() throws Throwable {
      // The page lies under wwwroot/app, outside the CFIDE directory, and the runtime settings
      // disable the service factory.
      FusionContext fc = page("wwwroot/app/index.cfm", "{\"disableServiceFactory\": true}");
      // A class under coldfusion.runtime is refused, while coldfusion.cfc.CFCProxy and JDK classes
      // are still allowed. The rule is therefore narrower than the whole coldfusion package.
      assertThrows(JavaProxyFactory.ColdFusionJavaNotAllowedException.class, () -> proxy(fc, "coldfusion.runtime.Struct"));
      assertNotNull(proxy(fc, "coldfusion.cfc.CFCProxy"));
      assertNotNull(proxy(fc, "java.util.HashMap"));
      // The same class is allowed for a page under wwwroot/CFIDE, and also when the setting is
      // absent. Both the page directory and the flag take part in the decision.
      assertNotNull(proxy(page("wwwroot/CFIDE/admin.cfm", "{\"disableServiceFactory\": true}"), "coldfusion.runtime.Struct"));
      assertNotNull(proxy(page("wwwroot/app/index.cfm", "{}"), "coldfusion.runtime.Struct"));
   }

   @Test
   void unknownClassesMissingMethodsAndWrongArguments() throws Throwable {
      FusionContext fc = page("wwwroot/index.cfm", "{}");
      // An unknown class fails at proxy creation with the factory's own class-not-found exception.
      assertThrows(JavaObjectClassNotFoundException.class, () -> proxy(fc, "no.such.Clazz"));
      Invokable sb = proxy(fc, "java.lang.StringBuilder");
      // A missing method is wrapped in MethodExecutionException, with the reflective
      // NoSuchMethodException as its cause.
      MethodExecutionException missing = assertThrows(MethodExecutionException.class, () -> sb.invoke("noSuchMethod", new Object[0], fc.pageContext));
      assertInstanceOf(NoSuchMethodException.class, missing.getCause());
      // A string that cannot convert to int also gives MethodExecutionException, and its message
      // names the offending value abc.
      MethodExecutionException wrongType = assertThrows(MethodExecutionException.class, () -> sb.invoke("setLength", new Object[] {"abc"}, fc.pageContext));
      assertTrue(wrongType.getMessage().contains("abc"), wrongType.getMessage());
      // Three arguments match no StringBuilder constructor, and init reports this as the proxy's
      // own NoSuchConstructorException.
      assertThrows(JavaProxy.NoSuchConstructorException.class, () -> sb.invoke("init", new Object[] {"a", "b", "c"}, fc.pageContext));
      // An exception thrown by the target method itself reaches the caller unwrapped.
      // ArrayList.get(5) on an empty list surfaces as IndexOutOfBoundsException, not
      // MethodExecutionException.
      assertThrows(IndexOutOfBoundsException.class, () -> proxy(fc, "java.util.ArrayList").invoke("get", new Object[] {5}, fc.pageContext));
   }
}
