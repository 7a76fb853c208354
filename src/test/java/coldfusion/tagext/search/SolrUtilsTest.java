/*
 * Tests the search helpers against an embedded Solr started once in a temporary root on a free
 * port. The engine's Solr service is pointed at it, and two collections are registered before any
 * test runs. The tests run in a fixed order because they share this state. The first creates and
 * removes a third collection. The second indexes rows and files into the first two, and the third
 * searches what was indexed. The fourth checks credentials against a local stub server, and the
 * fifth migrates cores from a hand-written older layout.
 */
package coldfusion.tagext.search;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.lucene.EmbeddedSolr;
import coldfusion.lucene.SolrServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.embedded.JettySolrRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** On a real Solr started once for the class: collections, indexing, search; and Basic auth. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SolrUtilsTest {
   @TempDir
   static Path root;
   static JettySolrRunner solr;
   static SolrServiceImpl service;
   static String url;

   @BeforeAll
   static void start() throws Exception {
      CFService._rootdir = root.toString();
      // Solr is started on port 0, so its real port is read back below.
      solr = EmbeddedSolr.start(root.resolve("solr").toFile(), 0);
      CFService.start(0);
      service = (SolrServiceImpl) ServiceFactory.getSolrService();
      // The URL is taken from the service only after the port is set, so it carries the running
      // Solr's port.
      service.setSolrPort(solr.getLocalPort());
      url = SolrUtils.getSolrURL(service);
      for (String name : new String[] {"col1", "col2"}) {
         // Each collection's folder is named after it under the service's Solr home.
         service.registerCollection(name, service.getSolrHome() + "/" + name);
      }
   }

   @AfterAll
   static void stop() throws Exception {
      CFService.stop();
      solr.stop();
   }

   /**
    * The title equals the key and the URL is empty. Custom fields go under customFieldsData and
    * may be null.
    */
   private static HashMap<String, Object> row(String key, String body, String category, Map<String, String> custom) {
      HashMap<String, Object> row = new HashMap<>(Map.of("key", key, "title", key, "url", "", "body", body, "category", category));
      row.put("customFieldsData", custom);
      return row;
   }

   /** The code commits without waiting for the new searcher, so a commit that waits for it comes first. */
   private static Map<String, Object> search(String collections, String criteria, String category) {
      // The list is split on bare commas without trimming, so callers pass names with no spaces.
      for (String name : collections.split(",")) {
         try {
            SolrUtils.getSolrClient(url, name).commit();
         } catch (Exception e) {
            // Commit failures are rethrown unchecked, so search() can be called inside assertion
            // lambdas without a throws clause.
            throw new IllegalStateException(e);
         }
      }
      // The fixed arguments ask for results 1 to 10, with matches wrapped in bold tags and the
      // key, title, category and context fields returned. The tests read RESULT, NUMFOUND and
      // SUGGESTMAP from the returned map.
      return SolrUtils.getSearchResult(url, collections, criteria, "", 1, 10, "<b>", "</b>", category, "", null, "english", 2, 100,
         true, null, null, "key,title,category,context", 2);
   }

   private static List<Map> hits(Map<String, Object> result) {
      // RESULT holds one map per hit, with upper-case keys such as KEY, CATEGORY and CONTEXT.
      return (List<Map>) result.get("RESULT");
   }

   @Test
   @Order(1)
   void collectionsAreCreatedListedCountedAndMaintained() throws Exception {
      // Registering a name that exists fails even when the folder differs.
      assertThrows(Utils.UnableToCreateSolrCollectionException.class, () -> service.registerCollection("col1", service.getSolrHome() + "/col1b"));
      assertTrue(SolrUtils.getCoreNames(url).containsAll(List.of("col1", "col2")));
      // At this point only the two collections registered in setup exist.
      assertEquals(2, SolrUtils.list(url).size());
      assertEquals("col1", service.getCollectionInfo("col1").get("NAME"));
      // An unknown name gives an empty info map, not an exception.
      assertTrue(service.getCollectionInfo("nope").isEmpty());
      // The merge list may contain spaces after commas. An unknown member makes the whole merge
      // fail.
      assertThrows(CollectionDoesNotExistException.class, () -> SolrUtils.mergeCollections("col1", "col2, nope"));

      service.registerCollection("col3", service.getSolrHome() + "/col3");
      Struct added = SolrUtils.addDocument(SolrUtils.getSolrClient(url, "col3"), new ArrayList<>(List.of(row("r1", "one row", "", null))), true, true);
      assertEquals(1, added.get(SolrUtils.DOCCOUNT));
      SolrUtils.reloadCore(url, "col3");
      SolrUtils.optimizeCollection(SolrUtils.getSolrClient(url, "col3"));
      assertEquals(1, SolrUtils.getSolrDocCount(url, "col3"));
      // The new name is given as "Col4" but is listed as "col4", and the old name is gone.
      SolrUtils.renameSolrAlias(url, "col3", "Col4");
      assertTrue(SolrUtils.getCoreNames(url).contains("col4"));
      assertFalse(SolrUtils.getCoreNames(url).contains("col3"));
      SolrUtils.purgeCollection(SolrUtils.getSolrClient(url, "col4"));
      assertEquals(0, SolrUtils.getSolrDocCount(url, "col4"));
      SolrUtils.deleteCore(SolrUtils.getSolrClient(url), "col4");
      // Core deletion may finish after the call returns, so this polls up to 100 times at 100 ms,
      // about 10 seconds.
      for (int i = 0; i < 100 && SolrUtils.getCoreNames(url).contains("col4"); i++) {
         Thread.sleep(100);
      }
      assertFalse(SolrUtils.getCoreNames(url).contains("col4"));
   }

   @Test
   @Order(2)
   void rowsFilesAndFoldersAreIndexed() throws Exception {
      Map<String, String> custom = new HashMap<>();
      custom.put("flag_b", "yes");
      // A null custom value must not produce an error, since ERRORS is checked to stay empty.
      custom.put("tag_s", null);
      // The category "fruit,food" is later reported as two separate categories.
      ArrayList<HashMap> rows = new ArrayList<>(List.of(row("k1", "Apples and oranges are fruit", "fruit,food", custom),
         row("k2", "Carrots are vegetables", "veg", null)));
      Struct added = SolrUtils.addDocument(SolrUtils.getSolrClient(url, "col1"), rows, true, false);
      assertEquals(2, added.get(SolrUtils.DOCCOUNT));
      assertEquals(Map.of(), added.get(SolrUtils.ERRORS));

      File dir = root.resolve("docs").toFile();
      new File(dir, "sub").mkdirs();
      Files.writeString(dir.toPath().resolve("page.html"), "<html><head><title>Basket</title></head><body>Green apples in a basket</body></html>");
      Files.writeString(dir.toPath().resolve("sub/notes.txt"), "Pears and plums");
      try (PDDocument doc = new PDDocument()) {
         PDPage page = new PDPage();
         doc.addPage(page);
         try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
            c.beginText();
            c.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
            c.newLineAtOffset(50, 700);
            c.showText("Cherries from the orchard");
            c.endText();
         }
         doc.save(new File(dir, "report.pdf"));
      }
      // Only eight bytes under a .png name, yet it is indexed and later reported as image/png.
      Files.write(dir.toPath().resolve("sub/dot.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
      ArrayList<File> files = new ArrayList<>();
      // The extension list contains spaces. With recursion into sub, the four files are collected.
      new ExtensionMatcher(".html, .txt, .pdf, .png").getFiles(files, dir, true);
      // The "/docs" argument maps the folder onto URLs, so sub/dot.png is reported as
      // /docs/sub/dot.png.
      added = SolrUtils.addDocument(SolrUtils.getSolrClient(url, "col2"), dir.getPath(), files, "/docs", "", "", "", "en", null, null, null, true, false);
      assertEquals(4, added.get(SolrUtils.DOCCOUNT));
      assertEquals(Map.of(), added.get(SolrUtils.ERRORS));
      // Only report.pdf contains "cherries", so a single hit shows the PDF's text was extracted.
      assertEquals(1L, search("col2", "cherries", "").get("NUMFOUND"));
      // No commit is needed here, because the search call above has just committed col2. The png
      // is found through its file name in the title field.
      Map png = hits(SolrUtils.getSearchResult(url, "col2", "title:dot.png", "", 1, 10, null, null, "", "", null, "english", 0, 0, false, null, null, "*", 1)).get(0);
      assertEquals("image/png", png.get("TYPE"));
      assertEquals("/docs/sub/dot.png", png.get("URL"));
      // the file Tika read is not held open
      for (File fd : new File("/proc/self/fd").listFiles()) {
         assertNotEquals(new File(dir, "sub/notes.txt").getCanonicalPath(), fd.getCanonicalPath());
      }

      // A query whose key names a folder: its custom fields take the row's data.
      QueryTable q = new QueryTable(new String[] {"dir", "crop"});
      // The key column holds a folder path, and the ".txt" filter selects notes.txt from it. The
      // map fills crop_s from the row's crop column.
      q.addRow(new Object[] {new File(dir, "sub").getPath(), "stone fruit"});
      SolrUtils.addDocument(SolrUtils.getSolrClient(url, "col2"), q, "dir", "", "/docs", "", "", ".txt", "", false, "en",
         Map.of("crop_s", "crop"), null, null, true);
      assertEquals(1L, search("col2", "crop_s:\"stone fruit\"", "").get("NUMFOUND"));
      // A date already in this form must come back unchanged.
      assertEquals("2020-03-05T12:00:00Z", SolrUtils.formatDate("2020-03-05T12:00:00Z"));

      // A file whose text cannot be read is an error: kept in ERRORS, or thrown on request.
      File broken = new File(dir, "broken.pdf");
      Files.writeString(broken.toPath(), "not a document");
      // The file is not a readable PDF, so nothing is indexed and one entry lands in ERRORS. When
      // the last flag is true, the same failure is thrown instead.
      added = SolrUtils.addDocument(SolrUtils.getSolrClient(url, "col2"), dir.getPath(), new ArrayList<>(List.of(broken)), "/docs", "", "", "", "en", null, null, null, true, false);
      assertEquals(0, added.get(SolrUtils.DOCCOUNT));
      assertEquals(1, ((Map) added.get(SolrUtils.ERRORS)).size());
      assertThrows(SolrUtils.IndexingFailedException.class, () -> SolrUtils.addDocument(SolrUtils.getSolrClient(url, "col2"), dir.getPath(),
         new ArrayList<>(List.of(broken)), "/docs", "", "", "", "en", null, null, null, true, true));
   }

   @Test
   @Order(3)
   void searchesHighlightSuggestFacetAndSpanCollections() {
      Map<String, Object> r = search("col1", "apples", "");
      assertEquals(1L, r.get("NUMFOUND"));
      assertEquals("k1", hits(r).get(0).get("KEY"));
      // The context must wrap the matched word in the bold markers passed by search().
      assertTrue(hits(r).get(0).get("CONTEXT").toString().contains("<b>Apples</b>"), hits(r).toString());

      // The misspelled term must produce a suggestion of the indexed word.
      assertEquals("apples", ((Map) search("col1", "aples", "").get("SUGGESTMAP")).get("SUGGESTIONS"));
      // Filtering by the fruit category, CATEGORY lists each of the row's categories with its
      // count in parentheses.
      assertEquals("fruit(1),food(1)", hits(search("col1", "apples", "fruit")).get(0).get("CATEGORY"));
      assertEquals("k1", hits(search("col1", "flag_b:yes", "")).get(0).get("KEY"));
      // One hit comes from row k1 in col1 and one from the HTML page in col2.
      assertEquals(2L, search("col1,col2", "apples", "").get("NUMFOUND"));

      // "are" is a stop word in contents: the search falls back to the words as written.
      assertEquals(2L, search("col1", "are", "").get("NUMFOUND"));
      // Sorting by key ascending puts k1 first.
      assertEquals("k1", hits(SolrUtils.getSearchResult(url, "col1", "are", "", 1, 10, null, null, "", "", null, "english", 0, 0, false,
         "key ASC", null, "key", 1)).get(0).get("KEY"));
      // An unbalanced parenthesis in the criteria is a search error.
      assertThrows(SearchTag.SearchProblemException.class, () -> search("col1", "apples AND (", ""));
   }

   @Test
   @Order(4)
   void basicAuthCredentialsAreSent() throws Exception {
      // The handler runs on server threads while the test thread reads the list.
      List<String> sent = new CopyOnWriteArrayList<>();
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
         String auth = ex.getRequestHeaders().getFirst("Authorization");
         sent.add(String.valueOf(auth));
         if (auth == null) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"solr\"");
         }
         // A request without credentials gets 401 and a Basic challenge. Length -1 means the
         // response has no body.
         ex.sendResponseHeaders(auth == null ? 401 : 200, -1);
         ex.close();
      });
      server.start();
      try {
         service.setUsername("solradmin");
         service.setPassword("s3cret");
         String fake = "http://127.0.0.1:" + server.getAddress().getPort() + "/solr";
         assertTrue(SolrUtils.isSolrRunning(fake));
         assertFalse(SolrUtils.isSolrRunning(fake.replace("http:", "https:")));
         // The stub answers 200 with no body, so the query cannot succeed.
         assertThrows(Exception.class, () -> SolrUtils.getSolrClient(fake, "col1").query(new SolrQuery("*:*")));
         String expected = "Basic " + Base64.getEncoder().encodeToString("solradmin:s3cret".getBytes(StandardCharsets.UTF_8));
         // The expected header is "Basic " plus the Base64 of user:password in UTF-8. Exactly two
         // requests arrive, both carrying it, so credentials go out on the first request and the
         // https attempt never reaches the handler.
         assertEquals(List.of(expected, expected), sent);
      } finally {
         server.stop(0);
         // Clearing the username keeps the last test from sending credentials to the real Solr.
         service.setUsername("");
      }
   }

   @Test
   @Order(5)
   void coresOfAnOlderInstallAreMigrated() throws Exception {
      // The older install: two cores with conf/ and an index (made by this Solr, then unloaded), and one whose folder is gone.
      Path old = root.resolve("old");
      // The older layout's solr.xml lists each core by name and instance folder. The core named
      // gone has no folder.
      StringBuilder cores = new StringBuilder("<solr persistent=\"true\"><cores adminPath=\"/admin/cores\">");
      for (String name : new String[] {"old1", "old2", "gone"}) {
         cores.append("<core name=\"" + name + "\" instanceDir=\"" + old.resolve(name) + "\"/>");
         if (!name.equals("gone")) {
            Files.createDirectories(old.resolve(name + "/conf"));
            for (String f : new String[] {"schema.xml", "solrconfig.xml"}) {
               // Each old core's configuration is copied from the service's template.
               Files.copy(Path.of(service.getSolrHome(), "template/conf", f), old.resolve(name + "/conf/" + f));
            }
            service.registerCollection(name, old.resolve(name).toString());
            SolrUtils.addDocument(SolrUtils.getSolrClient(url, name), new ArrayList<>(List.of(row(name, "Quinces of " + name, "", null))), true, true);
            // Unloading removes the core from the running Solr but leaves its folder and index on
            // disk, ready to be migrated.
            CoreAdminRequest.unloadCore(name, SolrUtils.getSolrClient(url));
         }
      }
      Files.writeString(old.resolve("solr.xml"), cores + "</cores></solr>");
      // Pointing at a core folder instead of the folder holding solr.xml is refused.
      assertThrows(SolrServiceImpl.InvalidOldMulticorePathException.class, () -> service.migrateCollections(old.resolve("old1").toString()));

      service.migrateCollections(old.toString());
      assertTrue(SolrUtils.getCoreNames(url).containsAll(List.of("old1", "old2")));
      // A listed core whose folder is missing is skipped rather than failing the migration.
      assertFalse(SolrUtils.getCoreNames(url).contains("gone"));
      // Each migrated core keeps its one indexed row, giving two hits across both.
      assertEquals(2L, search("old1,old2", "quinces", "").get("NUMFOUND"));
   }
}
