/*
 * Starts the server once on a temporary install tree and talks to its RDS servlets over HTTP,
 * using the length-prefixed request and reply format. The tests cover the password gate in
 * single-password and per-user modes, directory listings, the file commands, and paths that are
 * refused. All tests share one server, and settings() rewrites neo-security.json and restarts the
 * security service between cases.
 */
package coldfusion.rds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The RDS servlets as the start serves them, over HTTP. */
class RdsServletTest {
   @TempDir
   static Path tmp;
   static Path install, www;
   static String oldRoot;
   static int port;

   @BeforeAll
   static void start() throws Exception {
      // toRealPath resolves links, so the expected paths match the ones the servlet reports.
      install = tmp.toRealPath();
      www = Files.createDirectories(install.resolve("cfusion/wwwroot"));
      Files.writeString(www.resolve("index.cfm"), "<p>hi</p>");
      Files.createDirectories(install.resolve("cfusion/lib"));
      // Written before start. The security service does not exist yet, so no restart happens.
      settings("true", "true");
      oldRoot = CFService._rootdir;
      CFService._rootdir = install.resolve("cfusion").toString();
      // start returns the port that the request URLs use.
      port = CFService.start(0);
   }

   @AfterAll
   static void stop() {
      CFService.stop();
      CFService._rootdir = oldRoot;
   }

   /**
    * Single-password mode uses "secret". Per-user mode has dev, who is allowed RDS access with
    * pw1, and guest, who is refused with pw2.
    */
   static void settings(String rdsEnabled, String single) throws Exception {
      Files.writeString(install.resolve("cfusion/lib/neo-security.json"), "{\"rdsEnabled\": " + rdsEnabled
         + ", \"useSingleRdsPassword\": " + single + ", \"rdsPassword\": \"secret\", \"users\": ["
         + "{\"username\": \"dev\", \"password\": \"pw1\", \"allowRDSAccess\": true},"
         + "{\"username\": \"guest\", \"password\": \"pw2\", \"allowRDSAccess\": false}]}");
      // Restarting makes the running service re-read the file just written.
      if (ServiceFactory.getSecurityService() != null) {
         ServiceFactory.getSecurityService().restart();
      }
   }

   /** Sends one RDS request; the reply as [status, field0, field1, ...]. */
   static List<String> rds(String servlet, String user, String password, Object... meta) throws Exception {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      List<Object> fields = new ArrayList<>(List.of(user, password));
      fields.addAll(List.of(meta));
      // The request is the field count, then each field as length:bytes. For user "", password
      // "secret" and meta "", the body is "3:0:6:secret0:".
      body.writeBytes((fields.size() + ":").getBytes(StandardCharsets.US_ASCII));
      for (Object f : fields) {
         // Lengths count UTF-8 bytes, not characters.
         byte[] b = f.toString().getBytes(StandardCharsets.UTF_8);
         body.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
         body.writeBytes(b);
      }
      HttpResponse<byte[]> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create("http://127.0.0.1:" + port + "/rds/" + servlet))
         .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, resp.statusCode());
      String reply = new String(resp.body(), StandardCharsets.UTF_8);
      List<String> out = new ArrayList<>();
      int[] pos = {0};
      // The reply is a status, then a field count, then each field as length:text. "0:1:2:hi"
      // parses to ["0", "hi"].
      out.add(String.valueOf(number(reply, pos)));
      for (int n = number(reply, pos); n > 0; n--) {
         int len = number(reply, pos);
         out.add(reply.substring(pos[0], pos[0] + len));
         pos[0] += len;
      }
      // The whole reply must be consumed, with nothing left after the last field.
      assertEquals(reply.length(), pos[0]);
      return out;
   }

   /**
    * Reads the digits up to the next colon and moves the shared one-element cursor past that
    * colon.
    */
   static int number(String s, int[] pos) {
      int colon = s.indexOf(':', pos[0]);
      int n = Integer.parseInt(s.substring(pos[0], colon));
      pos[0] = colon + 1;
      return n;
   }

   /**
    * File commands go through the file servlet with an empty user and the single password. The
    * meta fields are the path, the command, and then any extra arguments.
    */
   static List<String> file(String path, String op, Object... more) throws Exception {
      List<Object> meta = new ArrayList<>(List.of(path, op));
      meta.addAll(List.of(more));
      return rds("file", "", "secret", meta.toArray());
   }

   @Test
   void gate() throws Exception {
      List<String> denied = List.of("-100", "RDS access denied.", "0");
      try {
         settings("false", "true");
         // With RDS disabled, even the right password is refused.
         assertEquals(denied, rds("browsedir", "", "secret", ""));
         settings("true", "true");
         assertEquals(denied, rds("browsedir", "", "wrong", ""));
         assertEquals("0", rds("browsedir", "", "secret", "").get(0));
         // The password is accepted both as plain text and in its Encryptor form.
         assertEquals("0", rds("browsedir", "", Encryptor.encrypt("secret"), "").get(0));
         settings("true", "false");
         // In per-user mode, dev is accepted with his own password. dev with guest's password is
         // refused, and so is guest with the right password, because guest lacks allowRDSAccess.
         assertEquals("0", rds("browsedir", "dev", Encryptor.encrypt("pw1"), "").get(0));
         assertEquals(denied, rds("browsedir", "dev", "pw2", ""));
         assertEquals(denied, rds("browsedir", "guest", "pw2", ""));
      } finally {
         // Restores single-password mode for the other tests, which share this server.
         settings("true", "true");
      }
   }

   @Test
   void browse() throws Exception {
      // An empty path is expected to list the install root.
      assertEquals(List.of("0", "3", install.toString(), ""), rds("browsedir", "", "secret", ""));
      List<String> list = rds("browsedir", "", "secret", www.toString());
      // Each entry starts with a type marker and a name. The "9" matches the 9 bytes of
      // "<p>hi</p>".
      assertEquals(List.of("0", "F:", "index.cfm", "32", "9"), list.subList(0, 5));
      // Converts the modification time to 100 ns ticks since 1601, using 11644473600000 ms as the
      // gap between 1601 and 1970. The ticks are sent as their low and high 32-bit halves, each as
      // a signed int, joined by a comma.
      long ticks = (Files.getLastModifiedTime(www.resolve("index.cfm")).toMillis() + 11644473600000L) * 10000;
      assertEquals((int) ticks + "," + (int) (ticks >> 32), list.get(5));
   }

   @Test
   void fileCommands() throws Exception {
      String f = www + "/new.cfm", g = www + "/renamed.cfm", d = www + "/sub/deeper";
      // write takes an empty argument and then the content, and is expected to reply "XX".
      assertEquals(List.of("0", "XX"), file(f, "write", "", "hello"));
      List<String> read = file(f, "READ");
      assertEquals(List.of("0", "hello"), read.subList(0, 2));
      // After the content come a time with AM/PM, three spaces, a date with a four-digit year, and
      // then the attribute "Normal".
      assertTrue(read.get(2).matches("\\d\\d:\\d\\d:\\d\\d[AP]M   \\d\\d/\\d\\d/\\d{4}"), read.get(2));
      assertEquals("Normal", read.get(3));
      assertEquals(List.of("0", ""), file(f, "EXISTENCE"));
      // RENAME takes the new path as the second extra argument, after an empty one.
      assertEquals(List.of("0", ""), file(f, "RENAME", "", g));
      assertEquals("-1", file(f, "EXISTENCE").get(0));
      assertEquals(List.of("0", ""), file(d, "CREATE"));
      assertTrue(Files.isDirectory(Path.of(d)));
      // Creating a folder that already exists returns a message and does not fail the request.
      assertTrue(file(d, "CREATE").get(1).startsWith("Could not create the folder"));
      List<String> list = rds("browsedir", "", "secret", www.toString());
      // Each entry takes five fields, so entry k starts at index 1 + 5k. renamed.cfm is the second
      // entry and sub is the third.
      assertEquals(List.of("F:", "renamed.cfm", "D:", "sub"), List.of(list.get(6), list.get(7), list.get(11), list.get(12)));
      // REMOVE deletes the folder together with the nested one inside it.
      assertEquals(List.of("0", ""), file(www + "/sub", "REMOVE"));
      assertFalse(Files.exists(Path.of(d).getParent()));
      // CF_DIRECTORY reports the cfusion folder, which is the root dir set at start.
      assertEquals(List.of("0", install.resolve("cfusion").toString()), file("", "CF_DIRECTORY"));
   }

   @Test
   void refusals() throws Exception {
      assertEquals(List.of("-1", "The path lies outside the install root."), file("/etc/passwd", "READ"));
      // A ".." segment is rejected with its own message before any check against the root.
      assertEquals(List.of("-1", "The path contains a \"..\" segment."), file(www + "/../../../etc/passwd", "READ"));
      assertEquals(List.of("-1", "The path lies outside the install root."),
         rds("browsedir", "", "secret", install.getParent().toString()));
      // The command is upper-cased in the error, so "bogus" is reported as BOGUS.
      assertEquals(List.of("-1", "Unknown RDS file command: BOGUS"), file(www + "/index.cfm", "bogus"));
      assertEquals("-1", file(www + "/missing.cfm", "READ").get(0));
   }
}
