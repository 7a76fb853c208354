/*
 * Boots the whole server in a fixed order and tears it down in reverse. start creates the settings
 * folder and loads the deserialization filter. It then starts the runtime, security, datasource
 * and metrics services, registering each with ServiceFactory before it starts, and puts the
 * search, mail and other services in place. Last it boots the OSGi framework and opens a local
 * HTTP listener with the central-config and RDS servlets. Started services go in a shared list
 * that restartServices and stop walk, and the static server, framework and multicast fields hold
 * what stop must undo. The public life-cycle methods synchronize on the class, so they don't
 * interleave.
 */
package coldfusion.server;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.centralconfig.client.CentralConfigRefreshServlet;
import coldfusion.centralconfig.client.discovery.CFToCCSMulticastSender;
import coldfusion.document.PoiPresentationService;
import coldfusion.document.module.Activator;
import coldfusion.log.CFLogs;
import coldfusion.lucene.SolrServiceImpl;
import coldfusion.mail.mod.CLIMailSpooler;
import coldfusion.osgi.services.PDFService;
import coldfusion.osgi.services.PrintService;
import coldfusion.rds.BrowseDirServlet;
import coldfusion.rds.FileServlet;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.security.SecurityManager;
import coldfusion.sql.DataSourceServiceImpl;
import coldfusion.tools.CfstatServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.osgi.framework.Constants;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The server: its root folder ({@code -Dcoldfusion.home}, or {@code CFUSION_HOME}) with the
 * settings in {@code lib/}, its services, and the servlets served on 127.0.0.1 at the port
 * {@code -Dcoldfusion.port} (8500 by default; 0 picks a free one).
 */
public class CFService {
   /**
    * Set at class load from the coldfusion.home property, else CFUSION_HOME, else ./cfusion;
    * getLibPath and getFile read it on each call.
    */
   public static String _rootdir = defaultRoot();

   /**
    * Holds only services started through startService, in start order.
    */
   private static final List<Service> services = new ArrayList<>();
   private static Server server;
   private static Felix felix;
   private static boolean multicast;

   private static String defaultRoot() {
      String home = System.getProperty("coldfusion.home", System.getenv("CFUSION_HOME"));
      // A relative path, the "cfusion" default included, resolves against the process's working
      // directory.
      return new File(home != null ? home : "cfusion").getAbsolutePath();
   }

   public static String getRoot() {
      return _rootdir;
   }

   public static String getLibPath() {
      return _rootdir + File.separator + "lib";
   }

   /** A file in the settings folder, {@code <root>/lib}. */
   public static File getFile(String name) {
      return new File(getLibPath(), name);
   }

   public static void main(String[] args) throws Exception {
      // Integer.getInteger gives 8500 when the property is missing or not an integer; with 0 the
      // OS picks the port, and the real one is printed.
      int port = start(Integer.getInteger("coldfusion.port", 8500));
      // stop runs from this hook at JVM exit, since setStopAtShutdown(false) leaves Jetty without
      // a hook of its own.
      Runtime.getRuntime().addShutdownHook(new Thread(CFService::stop));
      System.out.println("Server ready on http://127.0.0.1:" + port + "/ (root " + _rootdir + ")");
      // Keeps the main thread alive until the server stops.
      server.join();
   }

   /** Starts the server and returns the port it listens on. */
   public static synchronized int start(int port) throws Exception {
      // The settings folder must exist before any service reads or writes files in it.
      new File(getLibPath()).mkdirs();
      SerializationFilterManager.loadJavaSerializationFilter(_rootdir);

      RuntimeService runtime = new RuntimeServiceImpl();
      // Registered before it starts, so lookups made during its start already find it.
      ServiceFactory.setRuntimeService(runtime);
      startService(runtime);

      SecurityManager security = new SecurityManager();
      // Replaces the registry's default security service.
      ServiceFactory.setSecurityService(security);
      startService(security);
      DataSourceServiceImpl datasources = new DataSourceServiceImpl(getFile("neo-datasource.json"));
      ServiceFactory.setDataSourceService(datasources);
      startService(datasources);
      CfstatServer metrics = new CfstatServer();
      ServiceFactory.setService("Metrics", metrics);
      startService(metrics);

      // Search: the Solr service (settings lib/neo-solr.json; Tika's in lib/tika-config.xml) and
      // the PDF service that reads PDF text for indexing.
      File tikaConfig = getFile("tika-config.xml");
      // The shipped Tika configuration is copied only when absent, so an edited copy survives
      // restarts.
      if (!tikaConfig.exists()) {
         java.nio.file.Files.copy(SolrServiceImpl.class.getResourceAsStream("tika-config.xml"), tikaConfig.toPath());
      }
      // Registered but not started or tracked, so stop never stops it; the same goes for the
      // License, Print and Presentation services below.
      ServiceFactory.setService("PDF", new PDFService());
      SolrServiceImpl solr = new SolrServiceImpl(getFile("neo-solr.json"));
      ServiceFactory.setService("Solr", solr);
      startService(solr);

      CLIMailSpooler mail = new CLIMailSpooler(getFile("neo-mail.json"), _rootdir);
      ServiceFactory.setService("MailSpool", mail);
      startService(mail);

      ServiceFactory.setService("License", new UnlicensedLicenseService());
      ServiceFactory.setService("Print", new PrintService());
      ServiceFactory.setService("Presentation", new PoiPresentationService());
      // Stopped by stop before the tracked services.
      startOsgi();

      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.setContextPath("/");
      // The refresh servlet's path uses the coldfusion.context property; "/cf/ccs" by default.
      context.addServlet(CentralConfigRefreshServlet.class, "/" + System.getProperty("coldfusion.context", "cf") + "/ccs");
      context.addServlet(FileServlet.class, "/rds/file");
      context.addServlet(BrowseDirServlet.class, "/rds/browsedir");
      server = new Server(new InetSocketAddress("127.0.0.1", port));
      server.setHandler(context);
      // Shutdown goes through the hook set in main, so Jetty stops in the same pass as the
      // services.
      server.setStopAtShutdown(false);
      server.start();
      // Discovery by multicast only on request, and only where no network but loopback is up.
      if (Boolean.getBoolean("coldfusion.ccs.multicast") && isLoopbackOnly()) {
         // Needs the port actually bound, which is only known after server.start.
         CentralConfigClientUtil.initHostport(server.getURI().getPort());
         multicast = CFToCCSMulticastSender.startMulticastService();
      }
      // Differs from the argument when 0 was given.
      return server.getURI().getPort();
   }

   /**
    * Boots the OSGi framework with the document bundle's activator; the document service it
    * registers is loaded and started (its fonts registered).
    */
   private static void startOsgi() throws Exception {
      File fonts = getFile("cffont.properties");
      try (InputStream in = CFService.class.getResourceAsStream("/coldfusion/document/cffont.properties")) {
         // The bundled font list is copied only on the first run; an existing file is kept, and
         // with no bundled resource nothing is copied.
         if (!fonts.exists() && in != null) {
            Files.copy(in, fonts.toPath());
         }
      }
      Map<String, Object> config = new HashMap<>();
      config.put(Constants.FRAMEWORK_STORAGE, new File(_rootdir, "felix-cache").getPath());
      // The bundle cache is wiped only the first time the framework is initialized.
      config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
      // The activator runs as part of the system bundle, so the services it registers are up once
      // felix.start returns.
      config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, List.of(new Activator()));
      felix = new Felix(config);
      felix.start();
      // Must be set before getDocumentService, so that lookup goes to the framework's registry.
      ServiceFactory.setBundleContext(felix.getBundleContext());
      DocumentService documentService = ServiceFactory.getDocumentService();
      if (documentService != null) {
         documentService.start();
         // Blocks until the service reports its fonts ready, so start returns only after that.
         documentService.waitForFontInitialization();
      }
   }

   /** Saves the document service's settings, then stops the framework (which stops the service). */
   private static void stopOsgi() throws Exception {
      DocumentService documentService = ServiceFactory.getDocumentService();
      if (documentService != null) {
         // Saved before felix.stop, because stopping the framework stops the service and the
         // lookup would then find nothing.
         documentService.store();
      }
      felix.stop();
      // Waits at most ten seconds and then goes on, whether or not the framework has stopped.
      felix.waitForStop(10000);
      // With the context cleared, later document lookups go to the registry map.
      ServiceFactory.setBundleContext(null);
      felix = null;
   }

   /** True when loopback is the only network interface up (as in a namespace of its own). */
   public static boolean isLoopbackOnly() throws SocketException {
      // True only when every interface is loopback or down. An interface whose state cannot be
      // read counts as a live network: with lo up and eth0 down the result is true, and with eth0
      // up it is false.
      return NetworkInterface.networkInterfaces().allMatch(i -> {
         try {
            return i.isLoopback() || !i.isUp();
         } catch (SocketException e) {
            return false;
         }
      });
   }

   /** Stops and starts the running services again, the servlets going on. */
   public static synchronized void restartServices() {
      // Services restart in start order. A failure is logged, and the remaining services still
      // restart.
      for (Service service : services) {
         try {
            service.stop();
            service.start();
         } catch (ServiceException e) {
            CFLogs.SERVER_LOG.error("Restarting a service failed", e);
         }
      }
   }

   private static void startService(Service service) throws ServiceException {
      service.start();
      // Added only after start succeeds, so a service whose start threw is never stopped later.
      services.add(service);
   }

   /** Stops the servlets and the services, the last started first. */
   public static synchronized void stop() {
      // Each teardown step is guarded on its own, so a failure in one still lets the later ones
      // run.
      if (multicast) {
         new CFToCCSMulticastSender().stopMulticastService();
         multicast = false;
      }
      try {
         if (server != null) {
            server.stop();
            server = null;
         }
      } catch (Exception e) {
         CFLogs.SERVER_LOG.error("Stopping the servlet container failed", e);
      }
      try {
         if (felix != null) {
            stopOsgi();
         }
      } catch (Exception e) {
         CFLogs.SERVER_LOG.error("Stopping the OSGi framework failed", e);
      }
      // Walks backwards, so the last service started is the first stopped and the runtime service
      // stops last.
      for (int i = services.size() - 1; i >= 0; i--) {
         try {
            services.get(i).stop();
         } catch (ServiceException e) {
            CFLogs.SERVER_LOG.error("Stopping a service failed", e);
         }
      }
      // Emptied so a later start builds a fresh list without stopped entries.
      services.clear();
   }
}
