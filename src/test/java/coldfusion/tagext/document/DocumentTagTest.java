/*
 * Tests PDF generation end to end on an engine whose root is a temporary folder. The outbound
 * allow list in that folder holds only the loopback address. A small HTTP server on the loopback
 * serves pages and, later, a stalled image. Most tests call pdf(), which runs a body and tag
 * attributes through the example harness and returns the bytes, then load them with PDFBox to
 * check pages, sizes, text, fonts and encryption. Other tests drive the document processor, image
 * retriever, scope and tag directly.
 */
package coldfusion.tagext.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.document.ContentLoaderFactoryImpl;
import coldfusion.document.DocumentImageRetriever;
import coldfusion.document.DocumentInvalidFontembedOption;
import coldfusion.document.DocumentInvalidMarginSizeException;
import coldfusion.document.DocumentInvalidParentTagException;
import coldfusion.document.DocumentInvalidWaterMarkFileException;
import coldfusion.document.DocumentPageLayout;
import coldfusion.document.DocumentProcessor;
import coldfusion.document.DocumentScope;
import coldfusion.document.DocumentSrcOutboundUrlBlockedException;
import coldfusion.document.DocumentUnknownFormatException;
import coldfusion.document.pdf.PdfDocumentProperties;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.security.settings.SecuritySettingsRegistry;
import coldfusion.server.CFService;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.UnlicensedLicenseService;

import com.sun.net.httpserver.HttpServer;

import examples.DocumentExample;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.ThePilot;
import ice.storm.Viewport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * cfdocument run as the engine runs it (the example's harness), behind the licence check
 * through the test's own licence answer; the PDF read back with PDFBox.
 */
class DocumentTagTest {
   /**
    * The tests look for the heading text and the paragraph text in the rendered output.
    */
   static final String PAGE = "<html><body><h1>Hello PDF</h1><p>A paragraph.</p></body></html>";
   @TempDir
   static Path tmp;
   static String oldRoot;
   static HttpServer web;

   @BeforeAll
   static void start() throws Exception {
      // Kept so that stop() can put back the root the rest of the JVM expects.
      oldRoot = CFService._rootdir;
      CFService._rootdir = tmp.resolve("cfusion").toString();
      Files.createDirectories(tmp.resolve("cfusion/lib"));
      // The registry reads this file from lib under the root, so it must be written before reload.
      // The allow list lets the tests reach the local server. Other hosts are still refused, as
      // userErrors checks.
      Files.writeString(tmp.resolve("cfusion/lib/security-settings.json"), "{\"outboundNetwork\": {\"allowList\": [\"127.0.0.1\"]}}");
      SecuritySettingsRegistry.getInstance().reload();
      CFService.start(0);
      // Font loading must finish before the first document is rendered.
      ServiceFactory.getDocumentService().waitForFontInitialization();
      // Installed after start, so later lookups in the harness get this service. The watermark
      // test swaps it out and restores it.
      ServiceFactory.setService("License", new UnlicensedLicenseService() {
         public boolean isDeveloper() {
            return false;
         }
      });
      // Port 0 lets the system pick a free port, which the tests read back through getAddress().
      web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      web.createContext("/page.html", ex -> {
         byte[] b = "<html><body><p>Served over HTTP</p></body></html>".getBytes(StandardCharsets.UTF_8);
         ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
         // The declared length equals the byte count, so the client receives a complete body.
         ex.sendResponseHeaders(200, b.length);
         ex.getResponseBody().write(b);
         ex.close();
      });
      // A cached pool keeps the stalled slow.png handler from blocking other requests to the same
      // server.
      web.setExecutor(Executors.newCachedThreadPool());
      web.start();
   }

   @AfterAll
   static void stop() throws Exception {
      // The server stops first, then the engine. Restoring the root before reload makes the
      // registry read the original settings again.
      web.stop(0);
      CFService.stop();
      CFService._rootdir = oldRoot;
      SecuritySettingsRegistry.getInstance().reload();
   }

   /**
    * Defaults are format=pdf and name=v. Each extra "key=value" splits at its first '=' and
    * overrides a default, so "format=doc" replaces pdf.
    */
   static byte[] pdf(String body, String... attrs) throws Exception {
      Map<String, String> a = new HashMap<>(Map.of("format", "pdf", "name", "v"));
      for (String kv : attrs) {
         a.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
      }
      return (byte[]) DocumentExample.run(tmp.resolve("page.cfm").toFile(), body, a);
   }

   static String text(PDDocument doc) throws Exception {
      return new PDFTextStripper().getText(doc);
   }

   @Test
   void bodyToVariableAndToFile() throws Exception {
      byte[] v = pdf(PAGE);
      try (PDDocument doc = Loader.loadPDF(v)) {
         assertEquals(1, doc.getNumberOfPages());
         assertTrue(text(doc).contains("Hello PDF"), text(doc));
         // No pagetype is given, so the page width must be Letter's within half a point.
         assertEquals(PDRectangle.LETTER.getWidth(), doc.getPage(0).getMediaBox().getWidth(), 0.5);
      }
      File out = tmp.resolve("out.pdf").toFile();
      pdf(PAGE, "filename=" + out, "overwrite=true");
      try (PDDocument doc = Loader.loadPDF(out)) {
         assertTrue(text(doc).contains("A paragraph."));
      }
      // The previous call created the file, so writing it again without overwrite must fail.
      assertThrows(coldfusion.document.DocumentFileExistsException.class, () -> pdf(PAGE, "filename=" + out));
   }

   @Test
   void srcUrlAndSrcfile() throws Exception {
      // The body is empty, so all content comes from the server. Its loopback address is on the
      // allow list.
      try (PDDocument doc = Loader.loadPDF(pdf("", "src=http://127.0.0.1:" + web.getAddress().getPort() + "/page.html"))) {
         assertTrue(text(doc).contains("Served over HTTP"), text(doc));
      }
      Path file = Files.writeString(tmp.resolve("local.html"), "<html><body><p>From a local file</p></body></html>");
      try (PDDocument doc = Loader.loadPDF(pdf("", "srcfile=" + file))) {
         assertTrue(text(doc).contains("From a local file"), text(doc));
      }
   }

   @Test
   void withoutConnectionSettings() throws Exception {
      URL page = new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/page.html");
      // Reading the raw stream first shows the server answers, so a failure in the next step
      // points at the processor and not at the network.
      try (InputStream in = new ContentLoaderFactoryImpl(AccessController.getContext()).createContentLoader(page, "text/html").getInputStream()) {
         assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Served over HTTP"));
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The processor gets only a page layout and an output stream, yet must still render the URL
      // into the byte buffer.
      DocumentProcessor processor = new DocumentProcessor(null);
      processor.setDocumentProperties(new PdfDocumentProperties(new DocumentPageLayout(), out));
      processor.processContent(page, null, null, page, null);
      try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
         assertTrue(text(doc).contains("Served"), text(doc));
      }
   }

   @Test
   void stalledImageWaitsNoLongerThanTheRequestTimeout() throws Exception {
      // The handler announces 100 bytes, then sleeps 10 seconds before closing, so any read of
      // this image stalls. The context stays on the shared server for the rest of the class.
      web.createContext("/slow.png", ex -> {
         ex.getResponseHeaders().add("Content-Type", "image/png");
         ex.sendResponseHeaders(200, 100);
         try {
            Thread.sleep(10000);
         } catch (InterruptedException e) {
         }
         ex.close();
      });
      HTMLEditorKit kit = new HTMLEditorKit();
      HTMLDocument html = (HTMLDocument) kit.createDefaultDocument();
      kit.read(new StringReader("<html><body><img src=\"slow.png\"></body></html>"), html, 0);
      // The property is set only around the constructor. The test therefore expects the retriever
      // to take its one-second timeout when built and keep it after the property is cleared.
      System.setProperty("coldfusion.requesttimeout", "1");
      DocumentImageRetriever images = new DocumentImageRetriever();
      System.clearProperty("coldfusion.requesttimeout");
      long start = System.currentTimeMillis();
      images.retrieveImageSrc(new Viewport("v", new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/"), new ThePilot(new DDocument(html))));
      // The 5-second bound sits between the 1-second timeout and the 10-second stall.
      assertTrue(System.currentTimeMillis() - start < 5000, "waited " + (System.currentTimeMillis() - start) + " ms");
   }

   @Test
   void a4LandscapeWithMarginsInCm() throws Exception {
      StringBuilder body = new StringBuilder();
      for (int i = 0; i < 40; i++) {
         body.append("<p>Line ").append(i).append("</p>");
      }
      try (PDDocument doc = Loader.loadPDF(pdf(body.toString(), "pagetype=A4", "orientation=landscape", "unit=cm", "margintop=5", "marginbottom=5"))) {
         PDRectangle box = doc.getPage(0).getMediaBox();
         // A4 is 8.27 by 11.69 inches, and a point is 1/72 inch. Landscape puts the long side
         // across: 11.69 × 72 ≈ 841.7 points wide and 8.27 × 72 ≈ 595.4 high.
         assertEquals(11.69 * 72, box.getWidth(), 1);
         assertEquals(8.27 * 72, box.getHeight(), 1);
         // Forty paragraphs with 5-unit top and bottom margins must spill over at least three
         // pages, and the last line must still be present.
         assertTrue(doc.getNumberOfPages() >= 3, "a 7.2 cm high text area holds few lines: " + doc.getNumberOfPages());
         assertTrue(text(doc).contains("Line 39"));
      }
   }

   @Test
   void encryption128BitWithPermissions() throws Exception {
      // Printing and copying are granted. Modification is not listed, so it must be denied when
      // the file is opened with the user password.
      byte[] v = pdf(PAGE, "encryption=128-bit", "userpassword=u", "ownerpassword=o", "permissions=AllowPrinting,AllowCopy");
      try (PDDocument doc = Loader.loadPDF(v, "u")) {
         assertTrue(doc.isEncrypted());
         assertEquals(128, doc.getEncryption().getLength());
         assertTrue(doc.getCurrentAccessPermission().canPrint());
         assertFalse(doc.getCurrentAccessPermission().canModify());
         assertTrue(text(doc).contains("Hello PDF"));
      }
      // A user password is set, so opening with an empty password must fail.
      assertThrows(org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException.class, () -> Loader.loadPDF(v, "").close());
   }

   @Test
   void sectionsFooterWithPageNumbersAndPageBreak() throws Exception {
      // The section marker and the page-break marker each start a new page, giving three pages.
      // The footer's expressions are evaluated separately for each page.
      byte[] v = pdf("<p>Section one</p><!--section--><p>Section two</p><!--pagebreak--><p>After the break</p>",
            "footer=Page #cfdocument.currentpagenumber# of #cfdocument.totalpagecount#");
      try (PDDocument doc = Loader.loadPDF(v)) {
         assertEquals(3, doc.getNumberOfPages());
         // Limiting the stripper to one page checks that each page carries its own "Page p of 3".
         for (int p = 1; p <= 3; p++) {
            PDFTextStripper s = new PDFTextStripper();
            s.setStartPage(p);
            s.setEndPage(p);
            assertTrue(s.getText(doc).contains("Page " + p + " of 3"), s.getText(doc));
         }
         PDFTextStripper last = new PDFTextStripper();
         // With no end page set, the stripper reads from page 3 to the end, which is page 3 alone.
         last.setStartPage(3);
         assertTrue(last.getText(doc).contains("After the break"));
      }
   }

   @Test
   void scopeReadsLeaveItAsItWas() {
      // Reading absent keys must not create them: after get and containsKey the scope still holds
      // only its params entry.
      DocumentScope scope = new DocumentScope();
      assertEquals(null, scope.get("currentpagenumber"));
      assertFalse(scope.containsKey("totalpagecount"));
      assertEquals(1, scope.size());
      assertEquals("params", scope.getNames().next());
   }

   @Test
   void userErrors() throws Exception {
      // The bad inputs are an unknown format, a whitespace-only body, top and bottom margins too
      // large for the page, an unknown page type and an invalid fontembed value.
      assertThrows(DocumentUnknownFormatException.class, () -> pdf(PAGE, "format=doc"));
      assertThrows(DocumentTag.EmptyBodyException.class, () -> pdf("  "));
      assertThrows(DocumentInvalidMarginSizeException.class, () -> pdf(PAGE, "margintop=6", "marginbottom=6"));
      assertThrows(DocumentTag.DocumentInvalidPageTypeException.class, () -> pdf(PAGE, "pagetype=XYZ"));
      assertThrows(DocumentInvalidFontembedOption.class, () -> pdf(PAGE, "fontembed=maybe"));
      // A host off the allow list is refused before any fetch. The connection class also refuses
      // it on its own, with a message that must not begin with "HttpURLConnection.".
      assertThrows(DocumentSrcOutboundUrlBlockedException.class, () -> pdf("", "src=http://169.254.169.254/latest"));
      IOException refused = assertThrows(IOException.class, () -> new coldfusion.document.spi.HttpURLConnection(new URL("http://169.254.169.254/latest")).connect());
      assertFalse(refused.getMessage().startsWith("HttpURLConnection."), refused.getMessage());
   }

   @Test
   void fontEmbedNoAndSelective() throws Exception {
      // With "no", every font on page 0 must be unembedded, and with "Selective" every one must be
      // embedded. Collecting the flags into a set makes a mixed page fail the equality.
      for (String embed : new String[] {"no", "Selective"}) {
         try (PDDocument doc = Loader.loadPDF(pdf(PAGE, "fontembed=" + embed))) {
            PDResources res = doc.getPage(0).getResources();
            Set<Boolean> embedded = new HashSet<>();
            for (COSName font : res.getFontNames()) {
               embedded.add(res.getFont(font).isEmbedded());
            }
            assertEquals(Set.of(embed.equals("Selective")), embedded, embed);
         }
      }
   }

   @Test
   void nestedDocumentIsRefused() {
      // A page context built by hand for page.cfm lets the tag start outside the harness.
      NeoPageContext pc = new NeoPageContext(new FusionContext());
      pc.initialize(null, new DummyHttpServletRequest(tmp.resolve("page.cfm").toString()), null, null, false, 0, true);
      DocumentTag outer = new DocumentTag();
      DocumentTag inner = new DocumentTag();
      inner.setPageContext(pc);
      // With another document tag as parent, doStartTag must refuse the nesting.
      inner.setParent(outer);
      inner.setFormat("pdf");
      assertThrows(DocumentInvalidParentTagException.class, inner::doStartTag);
   }

   @Test
   void watermarkCheckWithTheStandInLicence() throws Exception {
      // Kept so that the finally block puts back the not-developer service for the other tests.
      LicenseService test = ServiceFactory.getLicenseService();
      // Under the plain unlicensed service, the run in this setup must fail with the
      // invalid-watermark-file error.
      ServiceFactory.setService("License", new UnlicensedLicenseService());
      try {
         assertThrows(DocumentInvalidWaterMarkFileException.class, () -> pdf(PAGE));
      } finally {
         ServiceFactory.setService("License", test);
      }
   }
}
