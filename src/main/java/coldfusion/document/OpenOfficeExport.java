package coldfusion.document;

import coldfusion.server.ServiceFactory;

import com.sun.star.lib.loader.Loader;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Converts office documents to PDF through an office process over UNO: one listening on the
 * remote host and port, else the local install at the document service's office location,
 * started headless on a free loopback port and kept for later conversions; that one is stopped
 * when the JVM ends. The UNO classes come from the office's class loader
 * ({@link Loader#getCustomLoader()}) and are called by name.
 */
public class OpenOfficeExport {
   /**
    * These are shared by every instance and changed only under the class lock: startLocal is
    * static synchronized, and shutdownOpenOffice locks the same class.
    */
   private static Process localOffice;
   private static int localPort;
   private static boolean hooked;
   /**
    * A non-null host selects the remote office, and port is read only in that case.
    */
   private String host, port, docOpenPassword;

   public void setRemoteConfig(String host, String port) {
      this.host = host;
      this.port = port;
   }

   public void setDocOpenPassword(String password) {
      this.docOpenPassword = password;
   }

   /** A local office: its soffice program is in the office location. */
   public boolean isOOAvailable() {
      // This only checks that soffice is executable at the office location; nothing is started.
      return soffice() != null;
   }

   /** A remote office: it answers on the host and port. */
   public boolean isOOAvailable(String host, String port) {
      try (Socket s = new Socket()) {
         // The connect waits at most 2000 ms. A non-numeric or out-of-range port throws here and
         // gives false.
         s.connect(new InetSocketAddress(host, Integer.parseInt(port)), 2000);
      } catch (Exception e) {
         return false;
      }
      // Something that listens but does not answer UNO would hold the check for ever.
      try {
         return desktopOnDaemon(host, port, 10) != null;
      } catch (Exception e) {
         return false;
      }
   }

   /** Loads src and stores it as a PDF at dest, with the PDF export options given as {Name, Value} maps. */
   public void exportPDF(String src, String dest, ArrayList<HashMap> props) throws Exception {
      // The local office is started or reused only when no host is set. The UNO connection must be
      // made within 60 s, or TimeoutException is thrown.
      Object desktop = desktopOnDaemon(host != null ? host : "127.0.0.1", host != null ? port : String.valueOf(startLocal()), 60);
      List<Object[]> load = new ArrayList<>();
      // Hidden loads the document without showing an office window.
      load.add(new Object[] {"Hidden", Boolean.TRUE});
      // An empty password is treated as no password.
      if (docOpenPassword != null && !docOpenPassword.isEmpty()) {
         load.add(new Object[] {"Password", docOpenPassword});
      }
      Object doc = call(desktop, "com.sun.star.frame.XComponentLoader", "loadComponentFromURL",
            new File(src).toURI().toString(), "_blank", 0, properties(load));
      // When loading fails, the loader can return null instead of throwing, so that case is turned
      // into a conversion error here.
      if (doc == null) {
         throw new OpenOfficeUNOHelper.DocumentConversionException(src, new IllegalStateException("The office could not load the file."));
      }
      try {
         List<Object[]> filterData = new ArrayList<>();
         for (Map p : props) {
            Object v = p.get("Value");
            // Long values, such as FormsType from the helper's long setter, are sent as Integer. A
            // value outside int range wraps: 4294967297L becomes 1.
            filterData.add(new Object[] {p.get("Name"), v instanceof Long ? Integer.valueOf(((Long) v).intValue()) : v});
         }
         List<Object[]> store = new ArrayList<>();
         store.add(new Object[] {"FilterName", filter(src)});
         store.add(new Object[] {"FilterData", properties(filterData)});
         call(doc, "com.sun.star.frame.XStorable", "storeToURL", new File(dest).toURI().toString(), properties(store));
      } finally {
         // The document is closed even when storing fails, so the office does not keep it open
         // between conversions.
         call(doc, "com.sun.star.util.XCloseable", "close", Boolean.TRUE);
      }
   }

   /** Slides as HTML are not offered by this office bridge. */
   public void exportHtml(String src, String dest, ArrayList<HashMap> props, ArrayList<Integer> slides) throws Exception {
      throw new OpenOfficeUNOHelper.DocumentConversionException(src, new UnsupportedOperationException("HTML export"));
   }

   /** Stops the local office this class started. */
   public void shutdownOpenOffice() {
      // This takes the same lock as startLocal, so a stop cannot interleave with a start.
      synchronized (OpenOfficeExport.class) {
         if (localOffice != null) {
            localOffice.destroy();
            localOffice = null;
         }
      }
   }

   private static String filter(String src) {
      // Locale.ROOT keeps the extension match independent of the default locale. "REPORT.XLSX"
      // gives calc_pdf_Export, and anything unmatched, including a file with no extension, gives
      // writer_pdf_Export.
      String s = src.toLowerCase(Locale.ROOT);
      if (s.matches(".*\\.(xls|xlsx|ods|csv)")) {
         return "calc_pdf_Export";
      }
      return s.matches(".*\\.(ppt|pptx|pps|odp)") ? "impress_pdf_Export" : "writer_pdf_Export";
   }

   private static File soffice() {
      String path = ServiceFactory.getDocumentService().getOfficeLocation();
      // program/soffice is tried first, for a location that is the install root, then soffice, for
      // one that already is the program directory.
      for (String p : new String[] {"program/soffice", "soffice"}) {
         if (path != null && !path.isEmpty() && new File(path, p).canExecute()) {
            return new File(path, p);
         }
      }
      return null;
   }

   /** Starts the local office headless on a free loopback port (once) and returns the port. */
   private static synchronized int startLocal() throws Exception {
      File soffice = soffice();
      if (soffice == null) {
         throw new OpenOfficeUNOHelper.CouldNotLoadOfficeException(new IllegalStateException("No office at the office location."));
      }
      // A running process is reused. One that has exited is replaced on the next call.
      if (localOffice == null || !localOffice.isAlive()) {
         // Port 0 makes the system pick a free loopback port. The socket is closed before the
         // office starts, so the office can bind that port.
         try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            localPort = s.getLocalPort();
         }
         // The profile lives in the temp cache directory and is reused by every start.
         File profile = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), "office-profile");
         localOffice = new ProcessBuilder(soffice.getPath(), "--headless", "--invisible", "--nologo", "--norestore",
               "-env:UserInstallation=" + profile.toURI(), "--accept=socket,host=127.0.0.1,port=" + localPort + ";urp;")
               .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
         // The hook is registered once per JVM. It calls shutdownOpenOffice on a fresh instance,
         // which acts on the shared static process.
         if (!hooked) {
            hooked = true;
            Runtime.getRuntime().addShutdownHook(new Thread(new OpenOfficeExport()::shutdownOpenOffice, "office-stop"));
         }
         // Waits up to 300 × 100 ms, about 30 s, for the port to accept. The port is returned
         // either way, and a failed connect is reported by the caller.
         for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", localPort)) {
               break;
            } catch (Exception e) {
               Thread.sleep(100);
            }
         }
      }
      return localPort;
   }

   /**
    * The desktop, connected from a daemon thread: the UNO bridge's threads take its kind, and so
    * do not keep the JVM running once the program is done.
    */
   private static Object desktopOnDaemon(String host, String port, int seconds) throws Exception {
      java.util.concurrent.FutureTask<Object> connect = new java.util.concurrent.FutureTask<>(() -> desktop(host, port));
      Thread t = new Thread(connect, "office-connect");
      t.setDaemon(true);
      t.start();
      try {
         return connect.get(seconds, java.util.concurrent.TimeUnit.SECONDS);
      } catch (java.util.concurrent.ExecutionException e) {
         // The connector's own exception is unwrapped so callers see it rather than
         // ExecutionException.
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
   }

   /** The office's desktop (com.sun.star.frame.Desktop) over a UNO socket connection. */
   private static Object desktop(String host, String port) throws Exception {
      ClassLoader cl = Loader.getCustomLoader();
      // The cast passes null as a single Hashtable argument, not as a null varargs array.
      Object local = cl.loadClass("com.sun.star.comp.helper.Bootstrap").getMethod("createInitialComponentContext", Hashtable.class)
            .invoke(null, (Object) null);
      Object smgr = call(local, "com.sun.star.uno.XComponentContext", "getServiceManager");
      Object connector = call(smgr, "com.sun.star.lang.XMultiComponentFactory", "createInstanceWithContext",
            "com.sun.star.connection.Connector", local);
      Object connection = call(connector, "com.sun.star.connection.XConnector", "connect", "socket,host=" + host + ",port=" + port);
      Object bridges = call(smgr, "com.sun.star.lang.XMultiComponentFactory", "createInstanceWithContext",
            "com.sun.star.bridge.BridgeFactory", local);
      // A bridge of its own (no name): the URL resolver's bridge is shared by name with earlier
      // calls and is closed once their objects are collected, even while it is handed out again.
      Object bridge = call(bridges, "com.sun.star.bridge.XBridgeFactory", "createBridge", "", "urp", connection, null);
      Object remote = call(bridge, "com.sun.star.bridge.XBridge", "getInstance", "StarOffice.ComponentContext");
      Object rsmgr = call(remote, "com.sun.star.uno.XComponentContext", "getServiceManager");
      // The Desktop is created in the remote context, not the local one.
      return call(rsmgr, "com.sun.star.lang.XMultiComponentFactory", "createInstanceWithContext", "com.sun.star.frame.Desktop",
            query(remote, "com.sun.star.uno.XComponentContext"));
   }

   /** The object as the UNO interface (null when it does not offer it). */
   private static Object query(Object target, String iface) throws Exception {
      ClassLoader cl = Loader.getCustomLoader();
      return cl.loadClass("com.sun.star.uno.UnoRuntime").getMethod("queryInterface", Class.class, Object.class)
            .invoke(null, cl.loadClass(iface), target);
   }

   /** Calls a method of a UNO interface on an object. */
   private static Object call(Object target, String iface, String method, Object... args) throws Exception {
      // Methods are matched by name and argument count only. The first match is invoked and
      // argument types are not compared.
      Class<?> type = Loader.getCustomLoader().loadClass(iface);
      Object q = query(target, iface);
      for (Method m : type.getMethods()) {
         if (m.getName().equals(method) && m.getParameterCount() == args.length) {
            try {
               return m.invoke(q, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
               // The UNO method's own exception is unwrapped.
               throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
         }
      }
      throw new NoSuchMethodException(iface + "." + method);
   }

   /** A com.sun.star.beans.PropertyValue[] of {name, value} pairs. */
   private static Object properties(List<Object[]> pairs) throws Exception {
      Class<?> pv = Loader.getCustomLoader().loadClass("com.sun.star.beans.PropertyValue");
      // No pairs give an empty array.
      Object array = Array.newInstance(pv, pairs.size());
      for (int i = 0; i < pairs.size(); i++) {
         Object p = pv.getConstructor().newInstance();
         // Element 0 of each pair is the property name and element 1 its value.
         pv.getField("Name").set(p, pairs.get(i)[0]);
         pv.getField("Value").set(p, pairs.get(i)[1]);
         Array.set(array, i, p);
      }
      return array;
   }
}
