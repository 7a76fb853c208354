/*
 * Starts the service with a metrics port written into a temporary lib/neo-metric.xml, then reads
 * metrics twice through CfstatClient. A second test checks that a closed port gives
 * CFServerNotFoundException.
 */
package coldfusion.tools;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.CFService;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cfstat client reads the metrics of the started server; no server listening is reported. */
class CfstatClientTest {
   @Test
   void readsTheServersMetrics(@TempDir Path root) throws Exception {
      int port;
      // Binding port 0 and closing the socket gives a port that was free a moment ago, for the
      // server to listen on.
      try (ServerSocket s = new ServerSocket(0)) {
         port = s.getLocalPort();
      }
      Files.createDirectories(root.resolve("lib"));
      Files.writeString(root.resolve("lib/neo-metric.xml"), "<var name=\"CFSTATPORT\"><string>" + port + "</string></var>");
      CFService._rootdir = root.toString();
      // The service root and CFUSION_HOME both point at the temp folder holding
      // lib/neo-metric.xml, and the property is cleared in finally.
      System.setProperty("CFUSION_HOME", root.toString());
      CFService.start(0);
      try {
         CfstatClient client = new CfstatClient(0); // the port from neo-metric.xml
         Hashtable first = client.getMetricData();
         Hashtable second = client.getMetricData();
         client.destroy();
         assertFalse(first.isEmpty());
         // The second call returns a fresh table rather than the same one.
         assertNotSame(first, second);
      } finally {
         CFService.stop();
         System.clearProperty("CFUSION_HOME");
      }
   }

   @Test
   void noServerListening() throws Exception {
      int closed;
      try (ServerSocket s = new ServerSocket(0)) {
         closed = s.getLocalPort();
      }
      // Nothing listens on the just-closed port, so the constructor fails.
      assertThrows(CfstatClient.CFServerNotFoundException.class, () -> new CfstatClient(closed));
   }
}
