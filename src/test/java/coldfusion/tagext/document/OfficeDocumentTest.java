/*
 * Tests converting office files to PDF through the document tag's srcfile attribute. Setup starts
 * the engine on a temporary root, installs a not-developer licence answer and launches a headless
 * office process listening on a free loopback port. Tests build their inputs with POI, use
 * office() to point the shared document service at that process or at none, and read the results
 * back with PDFBox. One test instead runs the example in a child JVM, which starts and stops its
 * own office.
 */
package coldfusion.tagext.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.document.OpenOfficeUNOHelper;
import coldfusion.server.CFService;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.UnlicensedLicenseService;

import examples.DocumentExample;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Office files through cfdocument srcfile: .docx and .xlsx through LibreOffice listening on
 * 127.0.0.1, a .pptx through the office the example starts itself, a .ppt deck through the
 * presentation service without an office.
 */
class OfficeDocumentTest {
   @TempDir
   static Path tmp;
   static String oldRoot;
   static Process office;
   static int officePort;

   @BeforeAll
   static void start() throws Exception {
      oldRoot = CFService._rootdir;
      CFService._rootdir = tmp.resolve("cfusion").toString();
      CFService.start(0);
      ServiceFactory.setService("License", new UnlicensedLicenseService() {
         public boolean isDeveloper() {
            return false;
         }
      });
      // Binding port 0 and closing at once borrows a free port number for the office to listen on.
      try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
         officePort = s.getLocalPort();
      }
      // The office profile lives in the temporary folder. Stderr is merged into stdout and
      // discarded, so the process never blocks on a full pipe.
      office = new ProcessBuilder("/usr/lib/libreoffice/program/soffice", "--headless", "--invisible", "--nologo", "--norestore",
            "-env:UserInstallation=" + tmp.resolve("office").toUri(), "--accept=socket,host=127.0.0.1,port=" + officePort + ";urp;")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
      // Polls up to 600 times at 100 ms, about a minute, and stops at the first connection the
      // office accepts. If it never listens, setup carries on and the conversions fail.
      for (int i = 0; i < 600; i++) {
         try (Socket s = new Socket("127.0.0.1", officePort)) {
            break;
         } catch (Exception e) {
            Thread.sleep(100);
         }
      }
   }

   @AfterAll
   static void stop() throws Exception {
      office.destroy();
      // Waiting ensures the office process has ended before the engine stops.
      office.waitFor();
      CFService.stop();
      CFService._rootdir = oldRoot;
   }

   /**
    * The body is empty and srcfile names the input. Extra "key=value" pairs split at the first '='
    * and override the defaults.
    */
   static byte[] pdf(Path src, String... attrs) throws Exception {
      Map<String, String> a = new HashMap<>(Map.of("format", "pdf", "name", "v", "srcfile", src.toString()));
      for (String kv : attrs) {
         a.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
      }
      return (byte[]) DocumentExample.run(tmp.resolve("page.cfm").toFile(), "", a);
   }

   /**
    * The setting stays on the shared service between tests, so every test that needs a particular
    * office setup calls this first.
    */
   static DocumentService office(String host, String port) {
      DocumentService ds = ServiceFactory.getDocumentService();
      ds.setOpenOfficeRemoteConfig(host, port);
      return ds;
   }

   /**
    * The file name is fixed, so each call replaces the previous a.docx.
    */
   static Path docx(String text) throws Exception {
      Path p = tmp.resolve("a.docx");
      try (XWPFDocument d = new XWPFDocument(); OutputStream o = Files.newOutputStream(p)) {
         d.createParagraph().createRun().setText(text);
         d.write(o);
      }
      return p;
   }

   /**
    * The slide count goes into the file name, so decks of different sizes do not overwrite each
    * other. Each slide gets one anchored text box.
    */
   static Path deck(String... slides) throws Exception {
      Path p = tmp.resolve("deck" + slides.length + ".ppt");
      try (HSLFSlideShow ppt = new HSLFSlideShow(); OutputStream o = Files.newOutputStream(p)) {
         for (String s : slides) {
            HSLFTextBox box = ppt.createSlide().createTextBox();
            box.setText(s);
            box.setAnchor(new java.awt.Rectangle(50, 50, 500, 80));
         }
         ppt.write(o);
      }
      return p;
   }

   @Test
   void docxAndXlsxThroughLibreOffice() throws Exception {
      office("127.0.0.1", String.valueOf(officePort));
      // The user password makes the output encrypted, so the file is opened with "u".
      try (PDDocument doc = Loader.loadPDF(pdf(docx("Hello from Writer"), "userpassword=u"), "u")) {
         assertTrue(doc.isEncrypted());
         assertTrue(new PDFTextStripper().getText(doc).contains("Hello from Writer"));
      }
      Path xlsx = tmp.resolve("b.xlsx");
      try (XSSFWorkbook w = new XSSFWorkbook(); OutputStream o = Files.newOutputStream(xlsx)) {
         w.createSheet("S").createRow(0).createCell(0).setCellValue("Hello from Calc");
         w.write(o);
      }
      try (PDDocument doc = Loader.loadPDF(pdf(xlsx))) {
         assertTrue(new PDFTextStripper().getText(doc).contains("Hello from Calc"));
      }
      // After the conversions, no file whose name starts with documentTag_ may remain in the
      // runtime temp cache.
      try (Stream<Path> temp = Files.list(Path.of(ServiceFactory.getRuntimeService().getTempCacheDirectory()))) {
         assertFalse(temp.anyMatch(p -> p.getFileName().toString().startsWith("documentTag_")), "the temporary PDF is deleted");
      }
      assertThrows(DocumentTag.InvalidFormsTypeException.class, () -> pdf(docx("x"), "formsType=XYZ"));
      Path earlier = Files.writeString(tmp.resolve("earlier.pdf"), "an earlier file");
      // Cutting a valid docx to its first 1500 bytes gives a file the office cannot convert. The
      // conversion error must reach the caller even though the target exists and overwrite is
      // true.
      Path damaged = Files.write(tmp.resolve("damaged.docx"), Arrays.copyOf(Files.readAllBytes(docx("x")), 1500));
      assertThrows(OpenOfficeUNOHelper.DocumentConversionException.class, () -> pdf(damaged, "filename=" + earlier, "overwrite=true"));
   }

   /** Processes whose command line names the folder: the example's JVM, then the office it started. */
   static Stream<ProcessHandle> processesOf(Path home) {
      // Matches every process whose command line contains the home path, such as the child JVM
      // through its coldfusion.home flag.
      return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(home.toString()));
   }

   @Test
   void pptxThroughTheOfficeTheExampleStartsAndStopsWithIt() throws Exception {
      Path deck = tmp.resolve("deck.pptx");
      try (XMLSlideShow ppt = new XMLSlideShow(); OutputStream o = Files.newOutputStream(deck)) {
         XSLFTextBox box = ppt.createSlide().createTextBox();
         box.setAnchor(new java.awt.Rectangle(50, 50, 500, 80));
         box.setText("Hello from Impress");
         ppt.write(o);
      }
      Path home = tmp.resolve("example-home");
      // The child runs the same java binary and classpath with headless AWT, its own home and an
      // office folder. Its arguments are an empty page.html followed by key=value attributes.
      Process run = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Djava.awt.headless=true",
            "-Dcoldfusion.home=" + home, "-Doffice=/usr/lib/libreoffice", "-cp", System.getProperty("java.class.path"),
            "examples.DocumentExample", Files.writeString(tmp.resolve("page.html"), "").toString(), "format=pdf", "srcfile=" + deck)
            .redirectErrorStream(true).redirectOutput(tmp.resolve("example.log").toFile()).start();
      try {
         assertTrue(run.waitFor(120, TimeUnit.SECONDS), "the example ends when it is done");
         // The output is read as page.pdf beside the page.html passed to the child.
         try (PDDocument doc = Loader.loadPDF(tmp.resolve("page.pdf").toFile())) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Hello from Impress"));
         }
         // Polls up to 50 times at 200 ms, 10 seconds in all, for every process naming the home
         // path to end.
         for (int i = 0; i < 50 && processesOf(home).findAny().isPresent(); i++) {
            Thread.sleep(200);
         }
         assertFalse(processesOf(home).findAny().isPresent(), "the office it started is stopped");
      } finally {
         // Runs even when an assertion failed, so neither the child nor anything it started
         // outlives the test.
         run.destroyForcibly();
         processesOf(home).forEach(ProcessHandle::destroyForcibly);
      }
   }

   @Test
   void pptWithoutAnOffice() throws Exception {
      // Empty host and port leave no remote office configured for this test.
      office("", "");
      try (PDDocument doc = Loader.loadPDF(pdf(deck("First slide", "Second slide")))) {
         assertEquals(2, doc.getNumberOfPages());
         // 720 by 540 points is 10 by 7.5 inches at 72 points per inch, the expected slide page
         // size.
         assertEquals(720, doc.getPage(1).getMediaBox().getWidth(), 0.5);
         assertEquals(540, doc.getPage(1).getMediaBox().getHeight(), 0.5);
         // Page 0 must reference at least one XObject, which holds the slide rendered as a
         // picture.
         assertTrue(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext(), "the slide's picture");
      }
      // A deck with no slides is refused. A docx with no office configured cannot be converted and
      // is refused as well.
      assertThrows(DocumentTag.EmptyPPTException.class, () -> pdf(deck()));
      assertThrows(DocumentTag.OpenOfficeNotFoundException.class, () -> pdf(docx("no office")));
   }
}
