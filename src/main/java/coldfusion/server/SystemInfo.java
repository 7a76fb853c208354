package coldfusion.server;

/** Facts about the machine the server runs on. */
public final class SystemInfo {
   /**
    * Computed once when the class loads and matched in any letter case.
    */
   private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

   private SystemInfo() {
   }

   public static boolean isMac() {
      // Read on every call and matched case-sensitively, so only names starting with "Mac" count.
      return System.getProperty("os.name", "").startsWith("Mac");
   }

   public static boolean isWindows() {
      return WINDOWS;
   }
}
