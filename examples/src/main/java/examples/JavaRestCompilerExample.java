/*
 * Sets up the runtime and security services, a servlet context whose resource base is the
 * application folder and an initialised CfmServlet, then makes one FusionContext for
 * <app>/index.cfm current. Six steps then share that context and its pageContext: a Java object
 * call, Application.cfc events whose bodies are Java lambdas, a .proto compile, the REST settings
 * with each component's skeleton, the web.xml REST path, and the lexer and selector check. The
 * steps only print what they get. The context is cleared from the thread at the end.
 */
package examples;

import coldfusion.CfmServlet;
import coldfusion.compiler.SelectorSecurityValidator;
import coldfusion.compiler.Token;
import coldfusion.compiler.UndottedCFMLLexer;
import coldfusion.filter.FusionContext;
import coldfusion.rest.RestAppAdapter;
import coldfusion.rest.classloader.RestSkeletonClassLoader;
import coldfusion.rest.core.AppNameRootPair;
import coldfusion.rest.utils.RESTPathUpdate;
import coldfusion.runtime.AppEventInvoker;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.java.JavaProxyFactory;
import coldfusion.runtime.protobuf.CFProtocolBuffer;
import coldfusion.runtime.protobuf.ProtocolBufferUtils;
import coldfusion.security.SecurityManager;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Does the CFML engine's part for Java objects, Application.cfc events, Protocol Buffers, REST
 * settings, the lexer and the JMS selector check:
 * {@code <class> <method[:arg,arg]> <file.proto> <app folder> <web.xml> <selector> [new REST path]}.
 * The root folder is {@code -Dcoldfusion.home}; protoc is looked for in its
 * {@code bin/protoc/<os>/<arch>/bin}.
 */
public class JavaRestCompilerExample {
   public static void main(String[] args) throws Throwable {
      // Both services are started and registered in ServiceFactory before the servlet, the page
      // context or any proxy is created.
      RuntimeServiceImpl runtime = new RuntimeServiceImpl();
      runtime.start();
      ServiceFactory.setRuntimeService(runtime);
      SecurityManager security = new SecurityManager();
      security.start();
      ServiceFactory.setSecurityService(security);
      File app = new File(args[3]).getAbsoluteFile();
      ServletContextHandler webApp = new ServletContextHandler();
      webApp.setResourceBase(app.getPath());
      ServletContext servletContext = webApp.getServletContext();
      // Names <app>/WEB-INF/cfclasses as the REST output folder, the same folder the skeleton step
      // reads from.
      servletContext.setAttribute("coldfusion.rest.servlet.CFRestServlet.outputdir", new File(app, "WEB-INF/cfclasses").getPath());
      CfmServlet servlet = new CfmServlet();
      // The minimal ServletConfig gives only a name and the context: every init parameter is null
      // and the name list is empty.
      servlet.init(new ServletConfig() {
         public String getServletName() {
            return "CfmServlet";
         }

         public ServletContext getServletContext() {
            return servletContext;
         }

         public String getInitParameter(String name) {
            return null;
         }

         public Enumeration<String> getInitParameterNames() {
            return Collections.emptyEnumeration();
         }
      });
      FusionContext page = new FusionContext();
      page.setServletObjects(servlet, null, null);
      page.setPagePath(new File(app, "index.cfm").getPath());
      // The symbol table is set up for the request before the context is made current.
      page.SymTab_initForRequest(false);
      FusionContext.setCurrent(page);

      // createObject("java", class), then the method
      String[] call = args[1].split(":", 2);
      // The split limit of 2 keeps any later colon inside the argument text. "substring:1,3" gives
      // method "substring" with the String arguments "1" and "3"; "length" gives no arguments.
      Object[] callArgs = call.length > 1 ? call[1].split(",") : new Object[0];
      // The proxy is given the page's pageContext under the key "pageContext".
      Invokable object = new JavaProxyFactory().getProxy(args[0], Map.of("pageContext", page.pageContext));
      System.out.println(args[0] + "." + call[0] + Arrays.toString(callArgs) + " = " + object.invoke(call[0], callArgs, page.pageContext));

      // the Application.cfc events, with event bodies written in Java
      String cfc = new File(app, "Application.cfc").getPath();
      // Each event name is captured by its own lambda, which prints that name with its arguments
      // and returns true.
      for (String event : new String[] {"onApplicationStart", "onSessionStart", "onRequestStart", "onRequest", "onRequestEnd"}) {
         TemplateProxy.define(cfc, new UDFMethod(event, a -> {
            System.out.println("  " + event + Arrays.toString(a));
            return true;
         }));
      }
      AppEventInvoker events = new AppEventInvoker(cfc);
      System.out.println("this.name = " + events.getThisScope().get("name"));
      // Only the three request events get the target page; the application and session events get
      // empty argument arrays.
      Object[] target = {"/index.cfm"};
      System.out.println("onApplicationStart = " + events.onApplicationStart(new Object[0], page));
      events.onSessionStart(new Object[0], page);
      System.out.println("onRequestStart = " + events.onRequestStart(target, page));
      events.onRequest(target, page);
      events.onRequestEnd(target, page);

      // the .proto file compiled with protoc
      CFProtocolBuffer pb = ProtocolBufferUtils.getProtocolBuffer(new File(args[2]).getAbsolutePath(), null);
      System.out.print("files " + pb.getProtoNames() + ", messages");
      // Prints each message type's full name, followed by the list of its field names.
      pb.getFileDescriptor().getMessageTypes().forEach(m -> System.out.print(" " + m.getFullName() + m.getFields().stream().map(f -> f.getName()).toList()));
      System.out.println();

      // the application's REST settings, its components' skeletons (from <app>/WEB-INF/cfclasses; the
      // application folder is the web root), the REST path
      AppNameRootPair rest = new AppNameRootPair(null, app);
      System.out.println("REST application " + RestAppAdapter.getAppName(rest) + ", folders " + Arrays.toString(RestAppAdapter.getRestDirectory(rest))
         + ", skip components with errors " + RestAppAdapter.getSkipCFCOnError(rest));
      for (File dir : RestAppAdapter.getRestDirectory(rest)) {
         // Takes each .cfc in the REST folder except Application.cfc and resolves it against the
         // shared page context.
         for (File c : dir.listFiles((d, n) -> n.endsWith(".cfc") && !n.equals("Application.cfc"))) {
            TemplateProxy proxy = TemplateProxyFactory.resolveFile(page.pageContext, c);
            System.out.println("skeleton of " + c.getName() + ": " + RestSkeletonClassLoader.getAnnotatedClass(c.getPath(), proxy, RestAppAdapter.getSkipCFCOnError(rest)));
         }
      }
      System.out.println("REST path in " + args[4] + ": " + RESTPathUpdate.getRESTURLPattern(args[4]));
      // The REST path in web.xml is rewritten only when a seventh argument is given; the pattern
      // is then read again to show the change.
      if (args.length > 6) {
         RESTPathUpdate.updateWebXml(args[4], args[6]);
         System.out.println("REST path now: " + RESTPathUpdate.getRESTURLPattern(args[4]));
      }

      // the lexer on the selector, then the selector check
      UndottedCFMLLexer lexer = new UndottedCFMLLexer(args[5]);
      System.out.print("tokens");
      // Prints each token's image and stops at the first token of kind 0, which is not printed.
      for (Token t = lexer.getNextToken(); t.kind != 0; t = lexer.getNextToken()) {
         System.out.print(" [" + t.image + "]");
      }
      System.out.println();
      // The selector check runs on the same raw text the lexer read.
      System.out.println("selector \"" + args[5] + "\" is safe: " + SelectorSecurityValidator.isSafeSelector(args[5]));
      FusionContext.setCurrent(null);
   }
}
