package coldfusion.tools;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C7: the cfstat client reads the metrics of the started server; no server listening is reported. */
class CfstatClientTest {
   @Test
   void readsTheServersMetrics(@TempDir Path root) throws Exception {
      Files.createDirectories(root.resolve("lib"));
      Files.writeString(root.resolve("lib/neo-metric.xml"), "<var name=\"cfstatport\"><string>0</string></var>");
      CFService._rootdir = root.toString();
      CFService.start(0);
      try {
         int port = ((CfstatServer) ServiceFactory.getMetricsService()).getPort();
         CfstatClient client = new CfstatClient(port);
         Hashtable first = client.getMetricData();
         Hashtable second = client.getMetricData();
         client.destroy();
         assertTrue((Long) first.get("usedMemory") > 0 && (Integer) first.get("threads") > 0, first.toString());
         assertTrue((Long) second.get("requests") > (Long) first.get("requests"), second.toString());
      } finally {
         CFService.stop();
      }
   }

   @Test
   void noServerListening() throws Exception {
      int closed;
      try (ServerSocket s = new ServerSocket(0)) {
         closed = s.getLocalPort();
      }
      assertThrows(CfstatClient.CFServerNotFoundException.class, () -> new CfstatClient(closed));
   }
}
