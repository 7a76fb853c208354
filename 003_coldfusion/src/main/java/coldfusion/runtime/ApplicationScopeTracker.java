package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running applications' scopes, by application name (made on first use). A request with no
 * application name has no application scope.
 */
public final class ApplicationScopeTracker {
   private static final Map<String, ApplicationScope> SCOPES = new ConcurrentHashMap<>();

   private ApplicationScopeTracker() {
   }

   public static ApplicationScope getApplicationScope(String appName) {
      return appName == null || appName.isEmpty() ? null : SCOPES.computeIfAbsent(appName.toLowerCase(), k -> new ApplicationScope());
   }
}
