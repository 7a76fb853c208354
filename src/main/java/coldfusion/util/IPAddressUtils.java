package coldfusion.util;

import java.net.InetAddress;

/**
 * Addresses of this machine. The server listens on the loopback address only, so that is the
 * local host address its own tools connect to.
 */
public final class IPAddressUtils {
   private IPAddressUtils() {
   }

   public static String getLocalHostIP() {
      return InetAddress.getLoopbackAddress().getHostAddress();
   }
}
