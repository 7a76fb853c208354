// Stand-in for the CFML engine's registry of running applications, which the engine fills when an
// application starts; here an application is started on its first lookup.
package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApplicationScopeTracker {
   private static final Map<String, ApplicationScope> SCOPES = new ConcurrentHashMap<>();

   private ApplicationScopeTracker() {
   }

   public static ApplicationScope getApplicationScope(String appName) {
      return appName == null ? null : SCOPES.computeIfAbsent(appName, n -> new ApplicationScope());
   }
}
