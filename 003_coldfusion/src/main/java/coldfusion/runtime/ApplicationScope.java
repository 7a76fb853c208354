package coldfusion.runtime;

/**
 * The application scope of one application; holds its class loader helper (javaSettings).
 */
public class ApplicationScope extends Struct {
   private volatile AppClassLoaderHelper appClassLoaderHelper;

   public AppClassLoaderHelper getAppClassLoaderHelper() {
      return appClassLoaderHelper;
   }

   public void setAppClassLoaderHelper(AppClassLoaderHelper helper) {
      appClassLoaderHelper = helper;
   }
}
