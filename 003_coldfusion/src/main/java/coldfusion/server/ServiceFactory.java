package coldfusion.server;

import coldfusion.security.DummySecurityService;

/**
 * The registry of the server's services. A getter returns the registered service, or null when
 * this server does not run it.
 */
public final class ServiceFactory {
   private static volatile SecurityService securityService = new DummySecurityService();
   private static volatile DataSourceService dataSourceService;
   private static volatile Service mailSpoolService;
   private static volatile RuntimeService runtimeService;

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

   public static Service getMailSpoolService() {
      return mailSpoolService;
   }

   public static void setMailSpoolService(Service service) {
      mailSpoolService = service;
   }

   public static RuntimeService getRuntimeService() {
      return runtimeService;
   }

   public static void setRuntimeService(RuntimeService service) {
      runtimeService = service;
   }
}
