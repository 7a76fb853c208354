/*
 * Runs a local HTTP server that answers a GraphQL introspection request with a fixed schema. The
 * tests fetch, sanitize and write that schema through GraphQLSchemaSanitizer and check how each
 * failure is reported. The outbound allow list comes from a security settings file under a
 * temporary server root. That file is loaded into the registry before the tests and reloaded again
 * once the root is put back.
 */
package coldfusion.graphql.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.security.settings.SecuritySettingsRegistry;
import coldfusion.server.CFService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphQLSchemaSanitizerTest {
   private static final String SCHEMA = "{\"data\":{\"__schema\":{\"types\":[{\"name\":\"Q\",\"description\":\"ends */ class X {\","
      + "\"fields\":[{\"name\":\"a\",\"description\":null,\"deprecationReason\":\"C:\\\\old\"}]}]}}}";
   private static HttpServer server;
   private static String oldRoot;
   private static String base;

   @BeforeAll
   static void start(@TempDir Path root) throws IOException {
      Files.createDirectories(root.resolve("lib"));
      Files.writeString(root.resolve("lib/security-settings.json"), "{\"outboundNetwork\": {\"allowList\": [\"127.0.0.1\"]}}");
      oldRoot = CFService._rootdir;
      CFService._rootdir = root.toString();
      SecuritySettingsRegistry.getInstance().reload();
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Answers 200 with the schema only when a request to /graphql sends a JSON body naming
      // IntrospectionQuery; anything else gets 500 with a length of -1, meaning no body.
      server.createContext("/", ex -> {
         byte[] body = ex.getRequestBody().readAllBytes();
         boolean ok = ex.getRequestURI().getPath().equals("/graphql") && new String(body, StandardCharsets.UTF_8).contains("IntrospectionQuery")
            && "application/json".equals(ex.getRequestHeaders().getFirst("Content-Type"));
         byte[] out = SCHEMA.getBytes(StandardCharsets.UTF_8);
         ex.sendResponseHeaders(ok ? 200 : 500, ok ? out.length : -1);
         if (ok) {
            ex.getResponseBody().write(out);
         }
         ex.close();
      });
      server.start();
      // Port 0 above lets the system choose a free port, which is read back here.
      base = "http://127.0.0.1:" + server.getAddress().getPort();
   }

   @AfterAll
   static void stop() {
      server.stop(0);
      CFService._rootdir = oldRoot;
      SecuritySettingsRegistry.getInstance().reload();
   }

   private static byte[] fetch(String url, Map<?, ?> headers) throws IOException {
      // A twenty-second timeout and the sanitizer's own size cap.
      return GraphQLSchemaSanitizer.fetchIntrospectionSchema(url, headers, Duration.ofSeconds(20), GraphQLSchemaSanitizer.MAX_SCHEMA_BYTES);
   }

   @Test
   void schemaIsFetchedSanitizedAndWritten(@TempDir File gqlRoot) throws IOException {
      GraphQLSchemaSanitizer.SanitizedSchema schema = GraphQLSchemaSanitizer.sanitize(fetch(base + "/graphql", Map.of("X-Api-Key", "k")));
      // Two strings were changed, one for each value holding such characters; the null description
      // is not counted.
      assertEquals(2, schema.neutralizedCount());
      File written = GraphQLSchemaSanitizer.writeSanitizedSchema(gqlRoot, "svc", schema.json());
      String json = Files.readString(written.toPath());
      assertTrue(json.contains("ends *&#47; class X {") && json.contains("C:&#92;old") && !json.contains("*/"), json);
      // A service name of .. is refused with IOException.
      assertThrows(IOException.class, () -> GraphQLSchemaSanitizer.writeSanitizedSchema(gqlRoot, "..", schema.json()));
   }

   @Test
   void failuresAreReported() {
      // The stub's 500 surfaces as an IOException, and describe turns it into a message naming the
      // status.
      IOException e = assertThrows(IOException.class, () -> fetch(base + "/other", null));
      assertEquals("the introspection request failed with HTTP status 500", GraphQLSchemaSanitizer.describe(e));
      // localhost reaches the same server, but only the literal address is on the allow list, so
      // the policy refuses it.
      e = assertThrows(IOException.class, () -> fetch(base.replace("127.0.0.1", "localhost") + "/graphql", null));
      assertEquals("The outbound network policy does not allow the GraphQL service URL.", GraphQLSchemaSanitizer.describe(e));
      e = assertThrows(IOException.class, () -> fetch("ftp://127.0.0.1/x", null));
      assertEquals("the service URL is not a valid http or https URL", e.getMessage());
      // A Host header among the caller's headers is refused with IOException.
      assertThrows(IOException.class, () -> fetch(base + "/graphql", Map.of("Host", "evil")));
   }
}
