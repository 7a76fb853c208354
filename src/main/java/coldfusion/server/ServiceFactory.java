/*
 * Keeps the server's services in static fields, so any code can reach them without passing
 * references around. The security, datasource and runtime services have volatile fields of their
 * own. The rest live in one concurrent map keyed by name, where each getter reads a fixed key and
 * casts to its return type. The document service is looked up first in the OSGi framework's
 * registry once a bundle context is set, and only then in the map. CFService does the registering
 * during start. A getter for something never registered returns null, except the security getter,
 * which starts with a default.
 */
package coldfusion.server;

import coldfusion.osgi.services.PDFService;
import coldfusion.osgi.services.PrintService;
import coldfusion.security.DummySecurityService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The registry of the server's services. A getter returns the registered service, or null when
 * this server does not run it.
 */
public final class ServiceFactory {
   /**
    * Starts as a DummySecurityService, so security calls made before CFService registers
    * SecurityManager still reach an object.
    */
   private static volatile SecurityService securityService = new DummySecurityService();
   private static volatile DataSourceService dataSourceService;
   private static volatile RuntimeService runtimeService;
   /**
    * ConcurrentHashMap lets setService and the getters run on different threads without locking.
    */
   private static final Map<String, Object> services = new ConcurrentHashMap<>();
   private static volatile BundleContext bundleContext;

   private ServiceFactory() {
   }

   public static SecurityService getSecurityService() {
      return securityService;
   }

   public static void setSecurityService(SecurityService service) {
      securityService = service;
   }

   public static DataSourceService getDataSourceService() {
      return dataSourceService;
   }

   public static void setDataSourceService(DataSourceService service) {
      dataSourceService = service;
   }

   /**
    * Registers a service under the name its getter carries ("MailSpool" for
    * getMailSpoolService, ...); null takes it out.
    */
   public static void setService(String name, Object service) {
      // ConcurrentHashMap rejects null values, so null unregisters the name instead.
      if (service == null) {
         services.remove(name);
      } else {
         services.put(name, service);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T> T get(String name) {
      // The cast is unchecked: a wrong type registered under a name fails with ClassCastException
      // where the caller uses the result, not here.
      return (T) services.get(name);
   }

   public static boolean isRuntimeServiceInitialized() {
      // True once CFService has set the runtime service; setting null makes it false again.
      return getRuntimeService() != null;
   }

   public static RuntimeService getRuntimeService() {
      return runtimeService;
   }

   public static void setRuntimeService(RuntimeService service) {
      runtimeService = service;
   }

   public static SolrService getSolrService() {
      return get("Solr");
   }

   public static PDFService getPDFService() {
      return get("PDF");
   }

   /** The OSGi framework's context; the services its bundles register are looked up there. */
   public static void setBundleContext(BundleContext context) {
      bundleContext = context;
   }

   /** The document service the document bundle registered in the framework, else the one set here. */
   public static DocumentService getDocumentService() {
      BundleContext c = bundleContext;
      // Reads the volatile field once, so a concurrent reset cannot come between the null check
      // and the lookup. getServiceReference gives null when no bundle registered under the
      // interface name.
      ServiceReference ref = c == null ? null : c.getServiceReference(DocumentService.class.getName());
      // Falls back to the "Document" map entry, and returns null when neither place has one.
      return ref != null ? (DocumentService) c.getService(ref) : get("Document");
   }

   public static PrintService getPrintService() {
      return get("Print");
   }

   public static PresentationService getPresentationService() {
      return get("Presentation");
   }

   public static LicenseService getLicenseService() {
      return get("License");
   }

   public static DebuggingService getDebuggingService() {
      return get("Debugging");
   }

   public static Object getPDFGService() {
      return get("PDFG");
   }

   public static Object getSamlService(boolean create) {
      return get("Saml");
   }

   public static Service getGraphQLConfigService(boolean create) {
      return get("GraphQLConfig");
   }

   public static Service getNewGraphingService() {
      return get("NewGraphing");
   }

   public static Service getLoggingService() {
      return get("Logging");
   }

   public static Service getWatchService() {
      return get("Watch");
   }

   public static Service getClientScopeService() {
      return get("ClientScope");
   }

   public static Service getEventProcessorService() {
      return get("EventProcessor");
   }

   public static Service getMailSpoolService() {
      return get("MailSpool");
   }

   public static Service getMetricsService() {
      return get("Metrics");
   }

   public static Service getJaxRsService() {
      return get("JaxRs");
   }

   public static Service getWebsocketService() {
      return get("Websocket");
   }

   public static Service getNoSQLService() {
      return get("NoSQL");
   }

   public static Service getXmlRpcService() {
      return get("XmlRpc");
   }

   public static Service getCloudConfigService() {
      return get("CloudConfig");
   }

   public static Service getVendorCredentialService() {
      return get("VendorCredential");
   }

   public static Service getMonitoringService() {
      return get("Monitoring");
   }

   public static Service getArchiveDeployService() {
      return get("ArchiveDeploy");
   }

   /** An optional module (an OSGi bundle) that is not installed. */
   public static class ModuleNotAvailableException extends coldfusion.runtime.ApplicationException {
      /**
       * The module's name, kept for callers that report or act on it.
       */
      public final String module;

      public ModuleNotAvailableException(String module) {
         // The message comes from the resource bundle, with the module name filled in.
         super(coldfusion.util.RB.getString(ServiceFactory.class, "ServiceFactory.ModuleNotAvailableException", module));
         this.module = module;
      }
   }
}
