/*
 * Starts the server on a temporary root holding lib/neo-mail.json with an encrypted password. It
 * then checks that the mail spooler is started with hosts built from those settings. Next it
 * changes the seed file and expects the stored password to be re-encrypted under the new seed
 * while the hosts still decrypt it.
 */
package coldfusion.mail.mod;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailSpoolerTest {
   @Test
   void startedByTheServerWithItsSettingsAndFollowsSeedChanges(@TempDir Path root) throws Exception {
      // The root dir is a static shared by the whole server, so it is saved here and restored in
      // finally.
      String oldRoot = CFService._rootdir;
      CFService._rootdir = root.toString();
      try {
         PasswordUtils seeds = PasswordUtils.getInstance();
         // The config stores the password encrypted with the current seed, as the spooler expects
         // to read it.
         String stored = PasswordUtils.encryptPassword("secret", seeds.getSeedValue());
         Path cfg = root.resolve("lib/neo-mail.json");
         Files.createDirectories(cfg.getParent());
         Files.writeString(cfg, "{\"server\": \"bob@127.0.0.1:2525, relay.test\", \"port\": 587, \"timeout\": 5,"
               + " \"password\": \"" + stored + "\"}");
         CFService.start(0);
         MailSpooler spooler = (MailSpooler) ServiceFactory.getMailSpoolService();
         assertInstanceOf(CLIMailSpooler.class, spooler);
         assertEquals(MailSpooler.STARTED, spooler.getStatus());
         HostImpl[] hosts = spooler.getHosts();
         assertEquals("127.0.0.1:2525:bob", hosts[0].toString());
         assertEquals("secret", hosts[0].getPassword());
         // The second host has no user of its own, so its string form is only host:port, and it
         // takes the "port" setting of 587.
         assertEquals("relay.test:587", hosts[1].toString());
         // The "timeout" of 5 seconds is expected as "5000" milliseconds.
         assertEquals("5000", hosts[1].getSession().getProperty("mail.smtp.timeout"));

         String newSeed = "seed-" + System.nanoTime();
         Files.writeString(root.resolve("lib/seed.properties"), "seed=" + newSeed + "\n");
         // Reading the seed after the seed file changes is what the test expects to trigger
         // rewriting neo-mail.json under the new seed.
         seeds.getSeedValue();
         String saved = Files.readString(cfg);
         // The old ciphertext must be gone, and the new value must decrypt with newSeed back to
         // the same plain password.
         assertFalse(saved.contains(stored));
         String password = JsonParser.parseString(saved).getAsJsonObject().get("password").getAsString();
         assertEquals("secret", PasswordUtils.decryptPassword(password, newSeed));
         assertEquals("secret", spooler.getHosts()[0].getPassword());
      } finally {
         CFService.stop();
         CFService._rootdir = oldRoot;
      }
   }
}
