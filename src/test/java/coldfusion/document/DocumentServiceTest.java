/*
 * Starts the server framework once against a temporary root that holds a font map file and a JVM
 * config. It then drives the document service through fonts, office and watermark settings, its
 * settings file and the slideshow helper. Every test shares that one framework and folder, so
 * state a test saves, such as a registered font or the office host, stays on disk for the tests
 * that follow. restart() stops and starts the framework, so the next service() call gets a fresh
 * instance that has read its settings back from disk.
 */
package coldfusion.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.server.CFService;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;

import com.lowagie.text.ExceptionConverter;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The document service as the start runs it in the OSGi framework. */
class DocumentServiceTest {
   /**
    * Copied into the user font folder; the font tests need this system font to be present on the
    * machine.
    */
   static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
   @TempDir
   static Path tmp;
   /**
    * Root directory from before the tests, put back in stop() so later test classes see it
    * unchanged.
    */
   static String oldRoot;

   @BeforeAll
   static void start() throws Exception {
      oldRoot = CFService._rootdir;
      // The service looks under this root for neo-document.xml and for the lib and bin folders, so
      // the folders and files must exist before start.
      CFService._rootdir = tmp.resolve("cfusion").toString();
      Files.createDirectories(tmp.resolve("cfusion/lib"));
      Files.createDirectories(tmp.resolve("cfusion/bin"));
      // The first test expects this fontmaps line to be copied into the org.jpedal.fontmaps system
      // property.
      Files.writeString(tmp.resolve("cfusion/lib/jpedal.properties"), "fontmaps=Arial=DejaVu Sans\n");
      // setOfficeLocation later appends to the java.nixlibrary.path value here, which the office
      // test reads back.
      Files.writeString(tmp.resolve("cfusion/bin/jvm.config"), "java.home=/x\njava.nixlibrary.path=/usr/lib\n");
      CFService.start(0);
   }

   @AfterAll
   static void stop() {
      CFService.stop();
      CFService._rootdir = oldRoot;
   }

   static DocumentService service() {
      DocumentService ds = ServiceFactory.getDocumentService();
      // Waits for font initialization to end, so the font maps the tests read are filled.
      ds.waitForFontInitialization();
      return ds;
   }

   static void restart() throws Exception {
      CFService.stop();
      CFService.start(0);
   }

   @Test
   void serviceRunsInTheFrameworkAndStopsWithIt() throws Exception {
      DocumentService ds = service();
      assertTrue(ds instanceof DocumentServiceImpl);
      assertEquals(ServiceBase.STARTED, ds.getStatus());
      assertEquals("Arial=DejaVu Sans", System.getProperty("org.jpedal.fontmaps"));
      assertTrue(ds.getConfigMap().containsKey("dejavu sans"), "system fonts: " + ds.getConfigMap().keySet());
      ds.setPresentationExpiryTime(300);
      ds.store();
      assertTrue(CFService.getFile("neo-document.xml").isFile());

      // Once stopped, the factory hands out no service and the old instance reports STOPPED.
      CFService.stop();
      assertNull(ServiceFactory.getDocumentService());
      assertEquals(ServiceBase.STOPPED, ds.getStatus());
      // With the settings file gone, the next start writes the default, four empty objects.
      Files.delete(CFService.getFile("neo-document.xml").toPath());
      CFService.start(0);
      assertEquals("[{},{},{},{}]", Files.readString(CFService.getFile("neo-document.xml").toPath()).trim(), "a first start takes the shipped default");
      // Each start builds a new service object.
      assertTrue(service() != ds);
   }

   @Test
   void fontsRegisteredListedReadAndKept() throws Exception {
      Path dir = Files.createDirectories(tmp.resolve("userfonts"));
      Path font = Files.copy(Path.of(DEJAVU), dir.resolve("MyFont.ttf"));
      DocumentService ds = service();
      // true means new fonts were found; a second scan of the same folder and a folder that does
      // not exist both give false.
      assertTrue(ds.registerFontDirectory(dir.toString()));
      assertFalse(ds.registerFontDirectory(dir.toString()), "nothing new the second time");
      assertFalse(ds.registerFontDirectory(tmp.resolve("nofolder").toString()));
      assertTrue(ds.getAvailableFontFamiles().containsKey("dejavu sans"));

      // The result nests family name, then face name, then that face's attributes such as fonttype
      // and psname.
      Map info = ds.getFontInfoFromFile(font.toString());
      Map faces = (Map) info.get("DejaVu Sans");
      Map face = (Map) faces.get("DejaVu Sans");
      assertEquals("TRUETYPE", face.get("fonttype"));
      assertEquals("DejaVuSans", face.get("psname"));
      // A minimal Adobe Font Metrics file with one glyph; its FamilyName becomes the only key of
      // the info map.
      Path afm = Files.writeString(tmp.resolve("Orchard.afm"), "StartFontMetrics 4.1\nFontName OrchardSans\nFullName Orchard Sans\n"
            + "FamilyName Orchard Sans\nFontBBox 0 -200 1000 900\nStartCharMetrics 1\nC 32 ; WX 250 ; N space ;\nEndCharMetrics\nEndFontMetrics\n");
      assertTrue(ds.registerFontFile(afm.toString()));
      assertEquals(Set.of("Orchard Sans"), ds.getFontInfoFromFile(afm.toString()).keySet());

      // The user font registered above must survive the restart, read back from the saved
      // settings.
      restart();
      ds = service();
      assertTrue(ds.isFontPathRegisteredAsUserFont(font.toString()), "user font read back: " + ds.getUserConfigMap());
      assertTrue(ds.isFontPathRegistered(font.toString()));
   }

   @Test
   void filesThatAreNoFont() throws Exception {
      Path txt = Files.writeString(tmp.resolve("notes.txt"), "not a font");
      Path bad = Files.writeString(tmp.resolve("bad.ttf"), "not a font either");
      DocumentService ds = service();
      // A file not named as a font yields an empty map, while a .ttf with junk content fails
      // inside the font library with its ExceptionConverter.
      assertTrue(ds.getFontInfoFromFile(txt.toString()).isEmpty());
      assertThrows(ExceptionConverter.class, () -> ds.getFontInfoFromFile(bad.toString()));
   }

   @Test
   void officeWatermarkAndPresentationSettings() throws Exception {
      DocumentService ds = service();
      int closed;
      // Binding port 0 and closing the socket at once leaves a loopback port that nothing listens
      // on.
      try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
         closed = s.getLocalPort();
      }
      ds.setOpenOfficeRemoteConfig("127.0.0.1", String.valueOf(closed));
      assertFalse(OpenOfficeUNOHelper.isOOAvailable(), "no office listens there");
      // Appends the real path of this folder to java.nixlibrary.path in jvm.config, joined by the
      // platform path separator.
      ds.setOfficeLocation(tmp.toString());
      ds.setPresentationExpiryTime(120);
      assertTrue(Files.readString(tmp.resolve("cfusion/bin/jvm.config")).contains("/usr/lib" + File.pathSeparator + tmp.toRealPath()));
      assertNull(ds.getWmimage(), "no watermark image shipped");
      // Three bytes that are not the shipped image, so the checksum lookup finds no match.
      Files.write(ds.getWmimagefile().toPath(), new byte[] {1, 2, 3});
      assertNull(ds.getWmimageFileWithChecksum(), "not the shipped image");

      restart();
      ds = service();
      // Host and office location come back from the saved settings, while the 120 seconds set
      // above do not.
      assertEquals("127.0.0.1", ds.getOpenOfficeRemoteHost());
      assertEquals(tmp.toRealPath().toString(), ds.getOfficeLocation());
      assertEquals(300, ds.getPresentationExpiryTime(), "the expiry time is not a saved setting");
   }

   @Test
   void corruptSettingsFileRecovers() throws Exception {
      // Stopped first, so the broken content is what the next start reads.
      CFService.stop();
      Files.writeString(CFService.getFile("neo-document.xml").toPath(), "{\"broken\": [");
      CFService.start(0);
      DocumentService ds = service();
      // An unreadable settings file leaves an empty user config instead of failing the start, and
      // a value saved afterwards is read back after the next restart.
      assertTrue(ds.getUserConfigMap().isEmpty());
      ds.setOpenOfficeRemoteConfig("127.0.0.1", "2002");
      restart();
      assertEquals("2002", service().getOpenOfficeRemotePort());
   }

   @Test
   void slideshowPageAndScript() throws Exception {
      // The script must carry the marker line; build replaces that line with one slides[i]
      // assignment per image.
      Path js = Files.writeString(tmp.resolve("cfslideshow.js"), "var a;\n// Start coldfusion collectSlides\nvar b;\n");
      List<String> slides = new ArrayList<>(List.of("/x/a.jpg", "/y/b.jpg"));
      // The HTML loads the script under the prefix s/, and each slide keeps only its file name
      // after that prefix, so /x/a.jpg becomes s/a.jpg.
      String html = new HTMLSlideShowHelper().build(new ArrayList<>(slides), js.toString(), "s/");
      assertTrue(html.contains("src=\"s/cfslideshow.js\""), html);
      assertTrue(html.contains("/cf_scripts/scripts/ajax/messages/cfmessage.js"), html);
      String script = Files.readString(js);
      assertTrue(script.contains("slides[0] = \"s/a.jpg\";") && script.contains("slides[1] = \"s/b.jpg\";"), script);
      assertFalse(script.contains("// Start coldfusion collectSlides"));

      Path plain = Files.writeString(tmp.resolve("plain.js"), "var a;\n");
      // Without the marker the build fails with StringIndexOutOfBoundsException and leaves the
      // script untouched; a script path that does not exist gives JSFileNotFoundException.
      assertThrows(StringIndexOutOfBoundsException.class, () -> new HTMLSlideShowHelper().build(new ArrayList<>(slides), plain.toString(), "s/"));
      assertEquals("var a;\n", Files.readString(plain), "left as it was");
      assertThrows(HTMLSlideShowHelper.JSFileNotFoundException.class,
            () -> new HTMLSlideShowHelper().build(new ArrayList<>(slides), tmp.resolve("none.js").toString(), "s/"));
   }
}
