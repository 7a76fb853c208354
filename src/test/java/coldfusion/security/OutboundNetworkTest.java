/*
 * Checks the outbound network policy that decides which URLs may be fetched. It covers reading the
 * policy from lib/security-settings.json under the server root, what the built-in defaults refuse,
 * how malformed settings are handled, and an HTTP client redirect strategy that checks every
 * redirect target. Before each test the root points at a fresh temporary directory. The settings
 * helper writes the file and then reloads the registry that the policy is read from.
 * OutboundUrlAllowList.check returns normally for an allowed URL and otherwise throws
 * OutboundUrlNotAllowedException.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.security.settings.OutboundNetworkPolicySetting;
import coldfusion.security.settings.SecuritySettingsRegistry;
import coldfusion.server.CFService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutboundNetworkTest {
   @TempDir
   Path root;

   @BeforeEach
   void root() throws IOException {
      CFService._rootdir = root.toString();
      Files.createDirectories(root.resolve("lib"));
   }

   private void settings(String json) throws IOException {
      Files.writeString(root.resolve("lib/security-settings.json"), json);
      // The reload makes the registry pick up the file just written.
      SecuritySettingsRegistry.getInstance().reload();
   }

   private static void refused(String url) {
      assertThrows(OutboundUrlNotAllowedException.class, () -> OutboundUrlAllowList.check(url));
   }

   @Test
   void policyFromSettingsDecidesUrls() throws IOException {
      // Sets a default action of deny, an allow list holding one IP address and one wildcard
      // domain, and a deny list entry that the wildcard would also match.
      settings("{\"outboundNetwork\":{\"defaultAction\":\"deny\",\"allowList\":[\"127.0.0.1\",\"*.example.test\"],"
         + "\"denyList\":[\"bad.example.test\"]}}");
      OutboundNetworkPolicy policy = OutboundNetworkPolicySetting.INSTANCE.get();
      assertEquals(OutboundNetworkPolicy.Action.DENY, policy.getDefaultAction());
      // The allow list keeps its entries in file order.
      assertEquals(List.of("127.0.0.1", "*.example.test"), policy.getAllowList());
      OutboundUrlAllowList.check("http://127.0.0.1:8080/x");
      // The wildcard *.example.test matches the subdomain api.example.test.
      OutboundUrlAllowList.check("https://api.example.test/");
      // The deny list entry wins over the matching wildcard.
      refused("http://bad.example.test/");
      // An address on neither list falls to the default deny, and text that is not a URL is
      // refused rather than let through.
      refused("http://10.1.2.3/");
      refused("not a url");
   }

   @Test
   void defaultsBlockPrivateLinkLocalAndMetadata() throws IOException {
      // This test's fresh root has no settings file, so the reload yields the built-in defaults.
      SecuritySettingsRegistry.getInstance().reload();
      assertEquals(OutboundNetworkPolicy.defaults(), OutboundNetworkPolicySetting.INSTANCE.get());
      // The defaults refuse IPv4 and IPv6 loopback, a private range, the link-local metadata
      // address, and an IPv6 link-local address.
      refused("http://127.0.0.1/");
      refused("http://[::1]/");
      refused("http://192.168.1.1/");
      refused("http://169.254.169.254/latest/meta-data");
      refused("http://[fe80::1]/");
   }

   @Test
   void badSettingsFallBackToDefaults() throws IOException {
      // A misspelled key, allowlst, is enough for the policy to equal the defaults.
      settings("{\"outboundNetwork\":{\"defaultAction\":\"deny\",\"allowlst\":[\"127.0.0.1\"]}}");
      assertEquals(OutboundNetworkPolicy.defaults(), OutboundNetworkPolicySetting.INSTANCE.get());
      // A section that is an array instead of an object, and JSON cut off midway, also give the
      // defaults.
      settings("{\"outboundNetwork\":[\"127.0.0.1\"]}");
      assertEquals(OutboundNetworkPolicy.defaults(), OutboundNetworkPolicySetting.INSTANCE.get());
      settings("{\"outboundNetwork\": {\"allowList\": [");
      assertEquals(OutboundNetworkPolicy.defaults(), OutboundNetworkPolicySetting.INSTANCE.get());
      // The address the broken files tried to allow stays refused.
      refused("http://127.0.0.1/");
   }

   @Test
   void redirectsAreCheckedAgain() throws Exception {
      settings("{\"outboundNetwork\":{\"allowList\":[\"127.0.0.1\"]}}");
      // Port 0 lets the system pick a free port, which is read back on the next line to build
      // URLs.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      int port = server.getAddress().getPort();
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         // /blocked redirects to a private address that is not on the allow list. /local redirects
         // to /ok on this same server. Any other path answers 200 with body ok.
         String target = path.equals("/blocked") ? "http://10.0.0.1/secret" : path.equals("/local") ? "http://127.0.0.1:" + port + "/ok" : null;
         if (target != null) {
            exchange.getResponseHeaders().add("Location", target);
            // A length of -1 sends the 302 with no response body.
            exchange.sendResponseHeaders(302, -1);
         } else {
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
         }
         exchange.close();
      });
      server.start();
      // Only redirect targets pass through SsrfValidatingRedirectStrategy, and the first request
      // goes out as usual.
      try (CloseableHttpClient client = HttpClients.custom().setRedirectStrategy(new SsrfValidatingRedirectStrategy()).build()) {
         // /local redirects to an allowed address, so the client follows it and returns the body
         // of /ok.
         assertEquals("ok", EntityUtils.toString(client.execute(new HttpGet("http://127.0.0.1:" + port + "/local")).getEntity()));
         ClientProtocolException e = assertThrows(ClientProtocolException.class,
            () -> client.execute(new HttpGet("http://127.0.0.1:" + port + "/blocked")));
         // The refused redirect surfaces as a ProtocolException, which HttpClient wraps in
         // ClientProtocolException, and its message mentions the outbound network policy.
         assertTrue(e.getCause() instanceof ProtocolException);
         assertTrue(e.getCause().getMessage().contains("outbound network policy"), e.getCause().getMessage());
      } finally {
         // stop(0) shuts the server down without waiting for open exchanges.
         server.stop(0);
      }
   }
}
