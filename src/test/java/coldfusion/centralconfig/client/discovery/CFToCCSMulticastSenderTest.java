/*
 * Prepares a temporary home with a node key, joins the sender's multicast group, and only then
 * starts the server with multicast on. It reads the first datagram and hands its text, minus the
 * CF_CCS_UP prefix, to the central server's discovery list.
 */
package coldfusion.centralconfig.client.discovery;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import coldfusion.centralconfig.server.CCSClientNode;
import coldfusion.centralconfig.server.CentralConfigServerManager;
import coldfusion.server.CFService;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The started node announces itself by multicast, and the central server takes it in as a
 * discovered node. Runs only inside a network namespace of its own (see README), else skipped.
 */
class CFToCCSMulticastSenderTest {
   @Test
   void nodeAnnouncesItself(@TempDir Path root) throws Exception {
      // Skipped unless the network has loopback only, so no datagram leaves the machine.
      assumeTrue(CFService.isLoopbackOnly(), "needs a network namespace with loopback only (unshare -rn)");
      Files.createDirectories(root.resolve("lib/ccs"));
      Files.writeString(root.resolve("lib/ccs/ccs.properties"), "ccssecretkey=k3y\n");
      Files.writeString(root.resolve("lib/ccs/server.properties"), "port=8600\n");
      Files.writeString(root.resolve("lib/neo-metric.xml"), "<var name=\"cfstatport\"><string>0</string></var>");
      System.setProperty("CFUSION_HOME", root.toString());
      CFService._rootdir = root.toString();
      // The receiver joins before the server starts so the first announcement is not missed; the
      // 15-second timeout makes receive fail instead of waiting forever.
      try (MulticastSocket receiver = new MulticastSocket(CFToCCSMulticastSender.multiCastPort)) {
         receiver.joinGroup(InetAddress.getByName(CFToCCSMulticastSender.multiCastGroupIp));
         receiver.setSoTimeout(15000);
         // Set before start because the server is started with it in effect.
         System.setProperty("coldfusion.ccs.multicast", "true");
         int port = CFService.start(0);
         try {
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            receiver.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength());
            String host = InetAddress.getLocalHost().getHostName();
            // For host h and port 8500 the packet reads CF_CCS_UPh:8500:, with nothing after the
            // last colon.
            assertEquals("CF_CCS_UP" + host + ":" + port + ":", message, "the secret key is not sent");

            CentralConfigServerManager.addDiscoveredNode(message.substring("CF_CCS_UP".length()));
            CCSClientNode[] found = CentralConfigServerManager.getDiscoveredNodes();
            assertEquals(host + ":" + port, found[0].getServerWithPort());
            assertEquals("", found[0].getSecretKey());
         } finally {
            // Cleared before stopping, so no later start in the same JVM announces itself.
            System.clearProperty("coldfusion.ccs.multicast");
            CFService.stop();
         }
      }
   }
}
