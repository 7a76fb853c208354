package coldfusion.runtime;

/**
 * The administrator's defaults for an application's settings.
 */
public final class AppHelper {
   private AppHelper() {
   }

   /** Two days, in seconds. */
   public static int getDefaultApplicationTimeout() {
      // 2 × 24 × 60 × 60 = 172800 seconds.
      return 2 * 24 * 60 * 60;
   }

   /** Twenty minutes, in seconds. */
   public static int getDefaultSessionTimeout() {
      // 20 × 60 = 1200 seconds.
      return 20 * 60;
   }

   public static String getDefaultClientStorage() {
      return "cookie";
   }

   public static String getScriptProtectList() {
      return "none";
   }
}
