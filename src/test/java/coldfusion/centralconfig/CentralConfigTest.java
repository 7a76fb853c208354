/*
 * Starts one server in a temporary CFUSION_HOME for the whole class, then tests three things: the
 * node's /cf/ccs endpoint over HTTP, module reloading, and the central server's node registry.
 * Before each test, freshNode rewrites the node's key file in plain text, deletes any stored node
 * list and puts a recorder in place of MailSpool, so each test starts with no peer and an empty
 * call log. A refused request answers with the invalidkey JSON body. All tests share static state
 * held by the server and ServiceFactory, so any test that swaps a service or writes a config file
 * undoes it in finally.
 */
package coldfusion.centralconfig;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.centralconfig.client.CentralConfigRefreshServlet;
import coldfusion.centralconfig.server.CCSClientNode;
import coldfusion.centralconfig.server.CentralConfigServerManager;
import coldfusion.server.CFService;
import coldfusion.server.RuntimeService;
import coldfusion.server.Service;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The node servlet, the module reload and the central server's registry, on a started server. */
class CentralConfigTest {
   /**
    * The key that peers and the central server send. freshNode writes it in plain text, and after
    * an add it is stored encrypted.
    */
   static final String KEY = "s3cret";
   /**
    * Temporary home of the started server. It is set once in start and used by the tests to reach
    * files under lib.
    */
   static Path root;
   /**
    * The HTTP port returned by CFService.start(0); get and post build their URLs from it.
    */
   static int port;
   /**
    * Start and stop events logged by recorder services, in call order. The list is static because
    * recorder is static, and freshNode clears it.
    */
   static final List<String> calls = new ArrayList<>();
   final HttpClient http = HttpClient.newHttpClient();

   /**
    * Writes the ccs and metric files first, then points both the CFUSION_HOME property and
    * CFService._rootdir at the same folder before starting.
    */
   @BeforeAll
   static void start(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
      root = dir;
      Files.createDirectories(dir.resolve("lib/ccs"));
      // Port 8600 here matches the port that PEER announces.
      Files.writeString(dir.resolve("lib/ccs/server.properties"), "port=8600\n");
      Files.writeString(dir.resolve("lib/neo-metric.xml"), "<var name=\"cfstatport\"><string>0</string></var>");
      System.setProperty("CFUSION_HOME", dir.toString());
      CFService._rootdir = dir.toString();
      port = CFService.start(0);
   }

   @AfterAll
   static void stop() {
      // Also resets MailSpool to null, so the recorder from the last test does not outlive this
      // class.
      CFService.stop();
      ServiceFactory.setService("MailSpool", null);
   }

   @BeforeEach
   void freshNode() throws Exception {
      // Rewritten each time because a successful add replaces the plain key with an ENC: value,
      // and later tests must again start with the plain key.
      Files.writeString(root.resolve("lib/ccs/ccs.properties"), "ccssecretkey=" + KEY + "\n");
      // Without the stored node list, the central server's getNodes starts empty in every test.
      Files.deleteIfExists(root.resolve("lib/ccs/nodes.properties"));
      calls.clear();
      // With the recorder in place, a reload of neo-mail.xml shows up in calls as MailSpool.stop
      // followed by MailSpool.start.
      ServiceFactory.setService("MailSpool", recorder("MailSpool"));
   }

   /**
    * A Service that only logs start and stop under the given name; restart does nothing and
    * getStatus always returns 0.
    */
   static Service recorder(String name) {
      return new Service() {
         public void start() {
            calls.add(name + ".start");
         }

         public void stop() {
            calls.add(name + ".stop");
         }

         public void restart() {
         }

         public int getStatus() {
            return 0;
         }
      };
   }

   /**
    * Sends a GET to the node endpoint with the given query and returns the body, whatever the
    * status code.
    */
   String get(String query) throws Exception {
      URI uri = URI.create("http://127.0.0.1:" + port + "/cf/ccs?" + query);
      return http.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
   }

   /**
    * Same endpoint, but a POST with a text/xml body holding an empty wddxPacket element; the push
    * tests put key, serverid, action and module in the query.
    */
   String post(String query) throws Exception {
      URI uri = URI.create("http://127.0.0.1:" + port + "/cf/ccs?" + query);
      HttpRequest req = HttpRequest.newBuilder(uri).header("Content-Type", "text/xml")
            .POST(HttpRequest.BodyPublishers.ofString("<wddxPacket/>")).build();
      return http.send(req, HttpResponse.BodyHandlers.ofString()).body();
   }

   static final String INVALID = "{\"error\":\"invalidkey\"}";
   /**
    * Peer fields for add: the loopback address, port 8600, plain http.
    */
   static final String PEER = "&server=127.0.0.1&port=8600&protocol=http&hostname=127.0.0.1";

   @Test
   void nodeAnswersItsPeersCommands() throws Exception {
      assertEquals(INVALID, get("action=metadata&secretkey=" + KEY), "no peer yet");
      // Key validation and add both answer with an empty body when they succeed.
      assertEquals("", get("action=vaidatekey&secretkey=" + KEY + PEER));
      assertEquals("", get("action=add&secretkey=" + KEY + PEER));
      // java.util.Properties escapes the colon when it stores a value, so the encrypted key
      // appears in the file as ENC\:.
      assertTrue(Files.readString(root.resolve("lib/ccs/ccs.properties")).contains("ccssecretkey=ENC\\:"));
      assertEquals("{\"environment\":\"development\",\"clustername\":\"_CF_DEFAULT\",\"currentversion\":\"-1\",\"enabled\":true}",
            get("action=metadata&secretkey=" + KEY));
      get("action=disable&secretkey=" + KEY);
      // Disable and enable go through the same key check; enable restores the state that later
      // requests in this test need.
      assertFalse(CentralConfigClientUtil.isEnabled());
      get("action=enable&secretkey=" + KEY);
      get("action=ccsdown&secretkey=" + KEY);
      assertFalse(CentralConfigClientUtil.isCCSAvailaible());
      get("action=ccsup&secretkey=" + KEY);
      assertTrue(CentralConfigClientUtil.isCCSAvailaible());
      // The regex keeps only the word after context= in the saved file; add stored the servlet
      // context cf.
      assertEquals("cf", Files.readString(root.resolve("lib/ccs/ccs.properties")).replaceAll("(?s).*context=(\\w+).*", "$1"));

      get("action=reloadall&secretkey=" + KEY);
      // reloadall stops and starts each reloadable service once, which here is only the MailSpool
      // recorder.
      assertEquals(List.of("MailSpool.stop", "MailSpool.start"), calls);

      // Turns RDS on in the security file; the live service keeps its old settings until the
      // restart below.
      Files.writeString(root.resolve("lib/neo-security.json"), "{\"rdsEnabled\": true}");
      try {
         assertFalse(ServiceFactory.getSecurityService().isRdsEnabled());
         get("action=restart&secretkey=" + KEY);
         assertTrue(ServiceFactory.getSecurityService().isRdsEnabled(), "the restarted service read its settings again");
      } finally {
         Files.delete(root.resolve("lib/neo-security.json"));
         // Deletes the file and restarts again so later tests run on default security settings.
         CFService.restartServices();
      }
   }

   @Test
   void nodeRejectsWhatIsNotFromItsPeerWithItsKey() throws Exception {
      get("action=add&secretkey=" + KEY + PEER);
      // Covers a wrong key, an empty key and no key at all.
      for (String key : new String[] {"&secretkey=wrong", "&secretkey=", ""}) {
         assertEquals(INVALID, get("action=metadata" + key));
      }
      // %20 decodes to a blank server name, so this add is refused.
      assertEquals(INVALID, get("action=add&secretkey=" + KEY + "&server=%20&port=1"));
      // A change of protocol is refused too; the stored protocol stays http.
      assertEquals(INVALID, get("action=add&secretkey=" + KEY + "&server=127.0.0.1&protocol=https"));
      assertEquals("http", CentralConfigClientUtil.getCcsServerProtocol());

      CentralConfigClientUtil.setServer("127.0.0.2");
      assertEquals(INVALID, get("action=metadata&secretkey=" + KEY));
      get("action=disable&secretkey=" + KEY);
      assertTrue(CentralConfigClientUtil.isEnabled(), "a request from another address changes nothing");
   }

   @Test
   void pushRunsButtonActionsAndReloadsAllowedModules() throws Exception {
      List<String> runtime = new ArrayList<>();
      RuntimeService before = ServiceFactory.getRuntimeService();
      // A proxy RuntimeService that records each call it gets; getLibDir points at the test root.
      ServiceFactory.setRuntimeService((RuntimeService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {RuntimeService.class}, (p, m, a) -> {
               if (m.getName().equals("getRootDir")) {
                  return root.toString(); // asked by the document service's font setup after a restart
               }
               // For no-arg methods a is null. Otherwise List.of(a) prints the arguments, so
               // clearComponentCache(false) is logged as clearComponentCache[false].
               runtime.add(m.getName() + (a == null ? "" : List.of(a)));
               return m.getName().equals("getLibDir") ? root.resolve("lib").toString() : null;
            }));
      try {
         get("action=add&secretkey=" + KEY + PEER);
         // Any serverid other than this server's own makes the push count as a change from another
         // node.
         int other = ServiceBase.serverId + 1;
         post("secretkey=" + KEY + "&serverid=" + other + "&action=clearcomponentcache&module=neo-mail.xml");
         assertEquals(List.of("clearComponentCache[false]"), runtime);
         assertEquals(List.of("MailSpool.stop", "MailSpool.start"), calls);

         calls.clear();
         // Refused without a reload: a module path climbing out with ../, this server's own
         // serverid, and a wrong key (which also returns the invalidkey body).
         post("secretkey=" + KEY + "&serverid=" + other + "&module=../neo-mail.xml");
         post("secretkey=" + KEY + "&serverid=" + ServiceBase.serverId + "&module=neo-mail.xml");
         assertEquals(INVALID, post("secretkey=wrong&serverid=" + other + "&module=neo-mail.xml"));
         assertEquals(List.of(), calls, "unknown module, own change, wrong key: no reload");

         // One datasource named a. After clearquerycache, the reload reads this file back, so a is
         // the only datasource left.
         Files.writeString(root.resolve("lib/neo-datasource.json"), "{\"a\": {}}");
         post("secretkey=" + KEY + "&serverid=" + other + "&action=clearquerycache&module=neo-datasource.xml");
         assertEquals(java.util.Set.of("a"), ServiceFactory.getDataSourceService().getDatasources().keySet(), "purged, then restarted");
      } finally {
         // Puts the real RuntimeService back even if an assertion failed.
         ServiceFactory.setRuntimeService(before);
      }
   }

   @Test
   void reloadRestartsTheServicesOfTheFile() {
      // Neither of these two calls touches a recorder.
      CentralConfigRefreshServlet.reloadModule("neo-unknown.xml", "", false);
      CentralConfigRefreshServlet.reloadModule("neo-solr.xml", "", false);
      assertEquals(List.of(), calls, "unknown file, and a service this server does not run");
      // A NoSQL recorder is registered so that its absence from calls after reloadAllModules shows
      // that reloadAllModules skips it.
      ServiceFactory.setService("NoSQL", recorder("NoSQL"));
      try {
         CentralConfigRefreshServlet.reloadAllModules();
         assertEquals(List.of("MailSpool.stop", "MailSpool.start"), calls, "all but NoSQL");
      } finally {
         ServiceFactory.setService("NoSQL", null);
      }
   }

   @Test
   void centralServerManagesTheNode() throws Exception {
      String p = String.valueOf(port);
      // The central server adds this same server as its node, so both sides of the exchange run in
      // one process; adding also enables the node.
      CentralConfigServerManager.addNode("127.0.0.1", p, "cf", KEY, false);
      assertTrue(CentralConfigClientUtil.isEnabled());
      assertEquals(List.of("MailSpool.stop", "MailSpool.start"), calls, "add reloads all modules");
      String saved = Files.readString(root.resolve("lib/ccs/nodes.properties"));
      // The stored node JSON holds the key only in encrypted form.
      assertTrue(saved.contains("\"ccssecretkey\":\"ENC:") && !saved.contains(KEY), saved);

      CCSClientNode[] nodes = CentralConfigServerManager.getNodes(true);
      assertEquals(1, nodes.length);
      assertTrue(nodes[0].isRunning() && nodes[0].isKeyValid() && nodes[0].isCCSEnabled());
      assertEquals("127.0.0.1:" + p + "/cf", nodes[0].getServerWithPort());

      CentralConfigServerManager.disableNode("127.0.0.1", p, "cf", false);
      assertFalse(CentralConfigServerManager.getNodes(true)[0].isCCSEnabled());
      CentralConfigServerManager.enableNode("127.0.0.1", p, "cf", false);
      assertTrue(CentralConfigServerManager.getNodes(true)[0].isCCSEnabled());

      // The same host, port and context cannot be added twice, even with a different key.
      assertThrows(CentralConfigServerManager.NodeAlreadyExistsException.class,
            () -> CentralConfigServerManager.addNode("127.0.0.1", p, "cf", "other", false));

      // Deleting disables the node on its side and empties the registry.
      CentralConfigServerManager.deleteNode("127.0.0.1", p, "cf", false);
      assertFalse(CentralConfigClientUtil.isEnabled());
      assertEquals(0, CentralConfigServerManager.getNodes(true).length);
   }

   @Test
   void centralServerListsTheStoredNodesItCanRead() throws Exception {
      // the first entry lost its key; the second node answers the metadata request with an error page
      Files.writeString(root.resolve("lib/ccs/nodes.properties"), "[{\"server\":\"127.0.0.5\",\"port\":8500,\"jeecontext\":\"cf\"},"
            + "{\"server\":\"127.0.0.1\",\"port\":" + port + ",\"jeecontext\":\"none\",\"ccssecretkey\":\"" + KEY + "\"}]");
      // The entry without a key is dropped, and the remaining node is listed as not running.
      CCSClientNode[] nodes = CentralConfigServerManager.getNodes(true);
      assertEquals(1, nodes.length);
      assertFalse(nodes[0].isRunning());
   }

   @Test
   void centralServerTellsIPv6NodesApartByPortAndContext() throws Exception {
      Files.writeString(root.resolve("lib/ccs/nodes.properties"), "[{\"server\":\"[::1]\",\"port\":8501,\"jeecontext\":\"cf\",\"ccssecretkey\":\"" + KEY + "\"}]");
      // Loads the stored list; a key lookup matches only when host, port and context all agree.
      CentralConfigServerManager.getNodes(false);
      assertEquals(KEY, CentralConfigServerManager.getSecretKeyForNode("[::1]", 8501, "cf"));
      assertNull(CentralConfigServerManager.getSecretKeyForNode("[::1]", 8500, "cf"));
      assertNull(CentralConfigServerManager.getSecretKeyForNode("[::1]", 8501, "other"));
   }

   @Test
   void keylessAnnouncementIsListed() {
      // The announcement host:port: has an empty key part, so the node is listed with an empty key
      // and no context.
      CentralConfigServerManager.addDiscoveredNode("127.0.0.9:8517:");
      assertTrue(List.of(CentralConfigServerManager.getDiscoveredNodes()).stream()
            .anyMatch(n -> n.getServerWithPort().equals("127.0.0.9:8517") && n.getSecretKey().isEmpty()));
   }

   @Test
   void centralServerRefusesNodesItCannotReachWithTheKey() throws Exception {
      CentralConfigServerManager.AddNodeException e = assertThrows(CentralConfigServerManager.AddNodeException.class,
            () -> CentralConfigServerManager.addNode("127.0.0.1", String.valueOf(port), "cf", "wrong", false));
      // A reachable node that refuses the key is reported as invalidkey.
      assertEquals("invalidkey", e.exc);
      int closed;
      // Binds a free port and closes it at once, so the connection attempt below meets no
      // listener.
      try (ServerSocket s = new ServerSocket(0)) {
         closed = s.getLocalPort();
      }
      e = assertThrows(CentralConfigServerManager.AddNodeException.class,
            () -> CentralConfigServerManager.addNode("127.0.0.1", String.valueOf(closed), "cf", KEY, false));
      // An unreachable node is reported as unknownhost, and neither failed add is stored.
      assertEquals("unknownhost", e.exc);
      assertEquals(0, CentralConfigServerManager.getNodes(false).length);
   }
}
