/*
 * Starts the whole server on a temporary root and checks it while it runs. The server must answer
 * HTTP, install the sandbox security manager from neo-security.json, and apply the deserialisation
 * filter from lib/serialfilter.txt. After stop, the port must no longer accept connections.
 * roundTrip writes an object with Java serialisation and reads it back, so whatever filter is in
 * force during readObject decides whether it succeeds.
 */
package coldfusion.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CFServiceTest {
   /**
    * Serializable, but not named in the filter file.
    */
   static class Outside implements Serializable {
   }

   /**
    * Named on its own line in the filter file.
    */
   static class Allowed implements Serializable {
   }

   @TempDir
   Path root;

   private static Object roundTrip(Object o) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(o);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
         return in.readObject();
      }
   }

   @Test
   void startsServesFiltersAndStops() throws Exception {
      CFService._rootdir = root.resolve("cfusion").toString();
      Files.createDirectories(root.resolve("cfusion/lib"));
      // one pattern a line
      Files.writeString(root.resolve("cfusion/lib/serialfilter.txt"), Allowed.class.getName() + "\n!java.util.Date\n");
      Files.writeString(root.resolve("cfusion/lib/neo-datasource.json"), "{\"a\": {}, \"b\": {}}");
      // User u's sandbox grants datasource a only, while b is also defined.
      Files.writeString(root.resolve("cfusion/lib/neo-security.json"), "{\"sandboxSecurityEnabled\": true, \"users\": [{\"username\": \"u\","
         + " \"sandboxes\": [{\"CLASS\": \"coldfusion.sql.DataSourcePermission\", \"TARGET\": \"a\"}]}]}");
      // start is given 0 and returns the port actually used, which later serves both the URL and
      // the closed-port check.
      int port = CFService.start(0);
      try {
         HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
         // A 404 at / is enough to show that the server is answering HTTP.
         assertEquals(404, c.getResponseCode());
         assertTrue(ServiceFactory.getSecurityService() instanceof coldfusion.security.SecurityManager);
         assertEquals(java.util.Set.of("a"), ServiceFactory.getSecurityService().getAuthorizedUser("u").getAuthorizedDatasources().keySet());

         List<String> list = new ArrayList<>(List.of("a"));
         // ArrayList and String pass the filter without being listed.
         assertEquals(list, roundTrip(list));
         assertTrue(roundTrip(new Allowed()) instanceof Allowed);
         // An unlisted application class is refused, and the !java.util.Date line refuses Date.
         // Both fail with InvalidClassException.
         assertThrows(InvalidClassException.class, () -> roundTrip(new Outside()));
         assertThrows(InvalidClassException.class, () -> roundTrip(new Date()));
      } finally {
         CFService.stop();
      }
      // After stop nothing listens on the port, so the connection is refused.
      assertThrows(ConnectException.class, () -> new java.net.Socket("127.0.0.1", port).close());
   }
}
