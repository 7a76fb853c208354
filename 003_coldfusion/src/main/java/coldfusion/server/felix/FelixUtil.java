package coldfusion.server.felix;

import coldfusion.log.CFLogs;
import coldfusion.server.Service;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Helpers for the server's OSGi bundles.
 */
public final class FelixUtil {
   private FelixUtil() {
   }

   /** Unregisters the bundle's service (null: none) and stops it. */
   public static void stopBundle(String name, BundleContext context, ServiceRegistration reg) {
      if (reg == null) {
         return;
      }
      Object service = context.getService(reg.getReference());
      reg.unregister();
      if (service instanceof Service) {
         try {
            ((Service) service).stop();
         } catch (Exception e) {
            CFLogs.SERVER_LOG.error("Stopping the " + name + " bundle's service failed", e);
         }
      }
   }
}
