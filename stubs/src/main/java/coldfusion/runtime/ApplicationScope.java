// Stand-in for the CFML engine's application scope: only the application's settings
// (this.* of Application.cfc) that the runtime reads, and its class loader helper (javaSettings).
package coldfusion.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationScope {
   private final Map<String, Object> settings = new ConcurrentHashMap<>();

   public Map getApplicationSettingsMap() {
      return settings;
   }

   private volatile AppClassLoaderHelper appClassLoaderHelper;

   public AppClassLoaderHelper getAppClassLoaderHelper() {
      return appClassLoaderHelper;
   }

   public void setAppClassLoaderHelper(AppClassLoaderHelper helper) {
      appClassLoaderHelper = helper;
   }
}
