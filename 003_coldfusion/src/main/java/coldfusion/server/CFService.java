package coldfusion.server;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.centralconfig.client.CentralConfigRefreshServlet;
import coldfusion.centralconfig.client.discovery.CFToCCSMulticastSender;
import coldfusion.log.CFLogs;
import coldfusion.mail.mod.CLIMailSpooler;
import coldfusion.rds.BrowseDirServlet;
import coldfusion.rds.FileServlet;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.security.SecurityManager;
import coldfusion.tools.CfstatServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The server: its root folder ({@code -Dcoldfusion.home}, or {@code CFUSION_HOME}) with the
 * settings in {@code lib/}, its services, and the servlets served on 127.0.0.1 at the port
 * {@code -Dcoldfusion.port} (8500 by default; 0 picks a free one).
 */
public class CFService {
   public static String _rootdir = defaultRoot();

   private static final List<Service> services = new ArrayList<>();
   private static Server server;
   private static boolean multicast;

   private static String defaultRoot() {
      String home = System.getProperty("coldfusion.home", System.getenv("CFUSION_HOME"));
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
      int port = start(Integer.getInteger("coldfusion.port", 8500));
      Runtime.getRuntime().addShutdownHook(new Thread(CFService::stop));
      System.out.println("Server ready on http://127.0.0.1:" + port + "/ (root " + _rootdir + ")");
      server.join();
   }

   /** Starts the server and returns the port it listens on. */
   public static synchronized int start(int port) throws Exception {
      new File(getLibPath()).mkdirs();
      SerializationFilterManager.loadJavaSerializationFilter(_rootdir);

      RuntimeService runtime = new RuntimeServiceImpl();
      ServiceFactory.setRuntimeService(runtime);
      startService(runtime);

      SecurityManager security = new SecurityManager();
      ServiceFactory.setSecurityService(security);
      startService(security);
      CfstatServer metrics = new CfstatServer();
      ServiceFactory.setService("Metrics", metrics);
      startService(metrics);

      CLIMailSpooler mail = new CLIMailSpooler(getFile("neo-mail.json"), _rootdir);
      ServiceFactory.setService("MailSpool", mail);
      startService(mail);

      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.setContextPath("/");
      context.addServlet(CentralConfigRefreshServlet.class, "/" + System.getProperty("coldfusion.context", "cf") + "/ccs");
      context.addServlet(FileServlet.class, "/rds/file");
      context.addServlet(BrowseDirServlet.class, "/rds/browsedir");
      server = new Server(new InetSocketAddress("127.0.0.1", port));
      server.setHandler(context);
      server.setStopAtShutdown(false);
      server.start();
      // Discovery by multicast only on request, and only where no network but loopback is up.
      if (Boolean.getBoolean("coldfusion.ccs.multicast") && isLoopbackOnly()) {
         CentralConfigClientUtil.initHostport(server.getURI().getPort());
         multicast = CFToCCSMulticastSender.startMulticastService();
      }
      return server.getURI().getPort();
   }

   /** True when loopback is the only network interface up (as in a namespace of its own). */
   public static boolean isLoopbackOnly() throws SocketException {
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
      services.add(service);
   }

   /** Stops the servlets and the services, the last started first. */
   public static synchronized void stop() {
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
      for (int i = services.size() - 1; i >= 0; i--) {
         try {
            services.get(i).stop();
         } catch (ServiceException e) {
            CFLogs.SERVER_LOG.error("Stopping a service failed", e);
         }
      }
      services.clear();
   }
}
