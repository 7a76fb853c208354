/*
 * Starts the server framework on a temporary root and drives the search service it registers. The
 * checks cover the defaults, setters that write lib/neo-solr.json at once, a password encrypted
 * under the seed, settings read into a new instance and the check on the Solr home folder. Both
 * tests share the one framework and settings file.
 */
package coldfusion.lucene;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start makes, registers and starts the search service; settings are saved; the seed is followed. */
class SolrServiceImplTest {
   @TempDir
   static Path root;

   @BeforeAll
   static void start() throws Exception {
      // Every settings file the tests read lands in this root's lib folder.
      CFService._rootdir = root.toString();
      CFService.start(0);
   }

   @AfterAll
   static void stop() {
      CFService.stop();
   }

   private static JsonObject saved() throws Exception {
      // Reads the file as the service last wrote it; the tests call this right after setters, with
      // no separate save step.
      return JsonParser.parseString(Files.readString(root.resolve("lib/neo-solr.json"))).getAsJsonObject();
   }

   @Test
   void startLoadsSettingsAndSavesChanges() throws Exception {
      SolrServiceImpl service = (SolrServiceImpl) ServiceFactory.getSolrService();
      assertEquals("127.0.0.1", service.getSolrHost());
      assertEquals(8983, service.getSolrPort());
      assertEquals(root + "/solr", service.getSolrHome());
      assertEquals("en", service.getLanguages().get(0).get("suffix"));

      service.setSolrPort(9999);
      service.setLanguage("Spanish,es");
      // The file holds the password encrypted, the credentials give that stored form, and
      // decrypting it with the current seed returns the plain text.
      service.setPassword("s3cret");
      JsonObject file = saved();
      assertEquals(9999, file.get("solrport").getAsInt());
      assertTrue(file.get("languages").toString().contains("Spanish"));
      String stored = file.get("password").getAsString();
      assertNotEquals("s3cret", stored);
      assertEquals(stored, service.getCredentials().get("password"));
      assertEquals("s3cret", PasswordUtils.decryptPassword(stored, PasswordUtils.getInstance().getSeedValue()));

      // A second instance over the same file proves the values were saved; Spanish lands at index
      // 3, after the entries that were already there.
      SolrServiceImpl again = new SolrServiceImpl(CFService.getFile("neo-solr.json"));
      again.start();
      assertEquals(9999, again.getSolrPort());
      assertEquals("es", again.getLanguages().get(3).get("suffix"));

      // Settings without a languages entry: a language is still set.
      JsonObject noLanguages = saved();
      noLanguages.remove("languages");
      File bare = Files.writeString(root.resolve("lib/bare-solr.json"), noLanguages.toString()).toFile();
      SolrServiceImpl fresh = new SolrServiceImpl(bare);
      fresh.start();
      // With no languages entry in the file, Spanish becomes the first entry.
      fresh.setLanguage("Spanish,es");
      assertEquals("es", fresh.getLanguages().get(0).get("suffix"));

      // A new seed: the stored password is encrypted again under it.
      Files.writeString(root.resolve("lib/seed.properties"), "seed=another-seed\n");
      // Reading the seed again after its file changed leads to the re-encryption checked on the
      // next line.
      PasswordUtils.getInstance().getSeedValue();
      assertEquals("s3cret", PasswordUtils.decryptPassword(saved().get("password").getAsString(), "another-seed"));
   }

   @Test
   void solrHomeMustHoldTheCollectionTemplate() throws Exception {
      SolrServiceImpl service = (SolrServiceImpl) ServiceFactory.getSolrService();
      String before = service.getSolrHome();
      // A folder without template/conf is refused, and the home stays as it was.
      assertThrows(SolrServiceImpl.InvalidJettyPathException.class, () -> service.setSolrHome(root + "/nohome"));
      assertEquals(before, service.getSolrHome());

      // Two empty files under template/conf are enough to pass the check, and the new home is then
      // saved to the file.
      File conf = new File(root.toFile(), "home2/template/conf");
      conf.mkdirs();
      new File(conf, "schema.xml").createNewFile();
      new File(conf, "solrconfig.xml").createNewFile();
      service.setSolrHome(root + "/home2");
      assertEquals(root + "/home2", saved().get("solrhome").getAsString());
   }
}
