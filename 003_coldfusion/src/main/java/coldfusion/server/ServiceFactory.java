package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.osgi.services.PDFService;
import coldfusion.osgi.services.PrintService;
import coldfusion.security.DummySecurityService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The registry of the server's services. A getter returns the registered service, or null when
 * this server does not run it.
 */
public final class ServiceFactory {
   private static volatile SecurityService securityService = new DummySecurityService();
   private static volatile DataSourceService dataSourceService;
   private static volatile RuntimeService runtimeService = new RuntimeServiceImpl();

   private static volatile LicenseService licenseService;
   private static volatile PrintService printService;
   private static volatile PDFService pdfService;
   private static volatile PresentationService presentationService;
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

   /** The OSGi framework's context; the services its bundles register are looked up there. */
   public static void setBundleContext(BundleContext context) {
      bundleContext = context;
   }

   /** The document service the document bundle registered, or null. */
   public static DocumentService getDocumentService() {
      BundleContext c = bundleContext;
      ServiceReference ref = c == null ? null : c.getServiceReference(DocumentService.class.getName());
      return ref == null ? null : (DocumentService) c.getService(ref);
   }

   public static RuntimeService getRuntimeService() {
      return runtimeService;
   }

   public static void setRuntimeService(RuntimeService service) {
      runtimeService = service;
   }

   public static LicenseService getLicenseService() {
      return licenseService;
   }

   public static void setLicenseService(LicenseService service) {
      licenseService = service;
   }

   public static PrintService getPrintService() {
      return printService;
   }

   public static void setPrintService(PrintService service) {
      printService = service;
   }

   public static PDFService getPDFService() {
      return pdfService;
   }

   public static void setPDFService(PDFService service) {
      pdfService = service;
   }

   public static PresentationService getPresentationService() {
      return presentationService;
   }

   public static void setPresentationService(PresentationService service) {
      presentationService = service;
   }
}
