package coldfusion.server;

/**
 * Facts about the machine the server runs on.
 */
public final class SystemInfo {
   private SystemInfo() {
   }

   public static boolean isWindows() {
      return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
   }
}
