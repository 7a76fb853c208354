package coldfusion.server;

import coldfusion.osgi.services.PDFService;
import coldfusion.security.DummySecurityService;

/**
 * The registry of the server's services. A getter returns the registered service, or null when
 * this server does not run it.
 */
public final class ServiceFactory {
   private static volatile SecurityService securityService = new DummySecurityService();
   private static volatile DataSourceService dataSourceService;
   private static volatile RuntimeService runtimeService;
   private static volatile SolrService solrService;
   private static volatile PDFService pdfService;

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

   public static RuntimeService getRuntimeService() {
      return runtimeService;
   }

   public static void setRuntimeService(RuntimeService service) {
      runtimeService = service;
   }

   public static SolrService getSolrService() {
      return solrService;
   }

   public static void setSolrService(SolrService service) {
      solrService = service;
   }

   public static PDFService getPDFService() {
      return pdfService;
   }

   public static void setPDFService(PDFService service) {
      pdfService = service;
   }
}
