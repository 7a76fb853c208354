package coldfusion.server.felix;

import coldfusion.server.CFService;

import java.io.File;

import coldfusion.log.CFLogs;
import coldfusion.server.Service;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The server's optional modules: a module is installed when its bundle (a jar whose name starts
 * with the module's name) is in {@code <root>/bundles}.
 */
public final class FelixUtil {
   private FelixUtil() {
   }

   /**
    * Matches by name prefix only, so a module named "pdf" would also count as installed by
    * "pdfx-1.jar".
    */
   public static boolean installed(String module, Object context) {
      File[] bundles = new File(CFService.getRoot(), "bundles").listFiles((d, n) -> n.startsWith(module) && n.endsWith(".jar"));
      // listFiles returns null when the bundles directory is missing or cannot be read; that
      // counts as not installed.
      return bundles != null && bundles.length > 0;
   }

   /** Unregisters the bundle's service (null: none) and stops it. */
   public static void stopBundle(String name, BundleContext context, ServiceRegistration reg) {
      if (reg == null) {
         return;
      }
      // The service is fetched before unregistering because OSGi returns null for a reference
      // whose service is already unregistered.
      Object service = context.getService(reg.getReference());
      reg.unregister();
      // Only Service implementations are stopped; anything else is just unregistered.
      if (service instanceof Service) {
         try {
            ((Service) service).stop();
         } catch (Exception e) {
            // Logged, not rethrown, so a failing stop never interrupts the caller.
            CFLogs.SERVER_LOG.error("Stopping the " + name + " bundle's service failed", e);
         }
      }
   }
}
