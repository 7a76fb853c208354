package examples;

import coldfusion.centralconfig.server.CCSClientNode;
import coldfusion.centralconfig.server.CentralConfigServerManager;
import coldfusion.server.CFService;

import java.io.File;
import java.nio.file.Files;

/**
 * The central server application's part: registers a running node, lists the nodes with their
 * status, disables, enables and deletes the node.
 * Arguments: node address, node port, the node's secret key [, the node's context, "cf" by default].
 * The central server keeps its settings in {@code -DCFUSION_HOME} (default ./ccs-home).
 */
public class CentralConfigExample {
   public static void main(String[] args) throws Exception {
      // The fourth argument is optional and defaults to the context "cf".
      String ip = args[0], port = args[1], key = args[2], context = args.length > 3 ? args[3] : "cf";
      File home = new File(System.getProperty("CFUSION_HOME", "ccs-home")).getAbsoluteFile();
      File settings = new File(home, "lib/ccs/server.properties");
      // Settings are only written when the file is missing, so an existing server.properties and
      // its port are kept.
      if (!settings.exists()) {
         settings.getParentFile().mkdirs();
         Files.writeString(settings.toPath(), "port=8600\n");
      }
      // Both the system property and CFService._rootdir take the absolute home before the first
      // CentralConfigServerManager call.
      System.setProperty("CFUSION_HOME", home.getPath());
      CFService._rootdir = home.getPath();

      // All four calls use the same ip, port and context, so each acts on the node added here. The
      // key is passed only when adding.
      CentralConfigServerManager.addNode(ip, port, context, key, false);
      list("after add");
      CentralConfigServerManager.disableNode(ip, port, context, false);
      list("after disable");
      CentralConfigServerManager.enableNode(ip, port, context, false);
      list("after enable");
      CentralConfigServerManager.deleteNode(ip, port, context, false);
      list("after delete");
   }

   private static void list(String when) {
      System.out.println(when + ":");
      for (CCSClientNode node : CentralConfigServerManager.getNodes(true)) {
         System.out.println("  " + node);
      }
   }
}
