package coldfusion.server;

import coldfusion.security.DummySecurityService;

/**
 * The registry of the server's services. A getter returns the registered service, or null when
 * this server does not run it.
 */
public final class ServiceFactory {
   private static volatile SecurityService securityService = new DummySecurityService();
   private static volatile DataSourceService dataSourceService;
   private static volatile RuntimeService runtimeService;
   private static volatile DebuggingService debuggingService;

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

   public static DebuggingService getDebuggingService() {
      return debuggingService;
   }

   /** An optional module (an OSGi bundle) that is not installed. */
   public static class ModuleNotAvailableException extends coldfusion.runtime.ApplicationException {
      public final String module;

      public ModuleNotAvailableException(String module) {
         super(coldfusion.util.RB.getString(ServiceFactory.class, "ServiceFactory.ModuleNotAvailableException", module));
         this.module = module;
      }
   }
}
