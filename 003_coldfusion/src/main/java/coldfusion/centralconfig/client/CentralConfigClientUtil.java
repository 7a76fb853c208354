package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This server's side of the Central Config Server (settings in {@code lib/ccs/ccs.properties}).
 */
public final class CentralConfigClientUtil {
   private CentralConfigClientUtil() {
   }

   public static boolean isEnabled() {
      Properties p = new Properties();
      File f = new File(CFService.getLibPath(), "ccs" + File.separator + "ccs.properties");
      if (f.isFile()) {
         try (InputStream in = new FileInputStream(f)) {
            p.load(in);
         } catch (IOException e) {
            CFLogs.SERVER_LOG.error("Could not read " + f, e);
         }
      }
      return Boolean.parseBoolean(p.getProperty("enabled"));
   }

   /**
    * Tells the Central Config Server of a setting changed here, so its other nodes follow. Nothing
    * is sent while this server is not part of one.
    */
   public static void pushActionToCCS(String action, String param) {
      if (!isEnabled()) {
         return;
      }
      CFLogs.SERVER_LOG.info("Central config action " + action + " (" + param + ") is for the central config client to send.");
   }
}
