package coldfusion.mobile;

/** The mobile REST settings: whether CORS is on and the URL mapping of the mobile services. */
public class MobileServlet {
   /**
    * Volatile so a value set on one thread is seen by request threads.
    */
   private static volatile boolean corsEnabled;
   private static volatile String restMapping;

   public static void enableCORS(boolean enable) {
      corsEnabled = enable;
   }

   public static void setMobileRestMapping(String mapping) {
      restMapping = mapping;
   }
}
