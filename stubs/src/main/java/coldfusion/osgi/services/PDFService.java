// Stand-in for the PDF service that another bundle of the product registers in OSGi: it reads a
// PDF's properties and text with PDFBox, and keeps the font folders the document service gives it.
package coldfusion.osgi.services;

import coldfusion.runtime.Struct;

import coldfusion.document.CFDocument;
import coldfusion.document.pdf.core.PdfPermissions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFService {
   private static PDDocument open(String path, String password) throws IOException {
      return Loader.loadPDF(new File(path), password == null ? "" : password);
   }

   /** Title, Author, Subject and Keywords of the document ("" where it has none). */
   public Struct getInfo(String path, String password, boolean unused) throws IOException {
      try (PDDocument doc = open(path, password)) {
         PDDocumentInformation info = doc.getDocumentInformation();
         Struct s = new Struct();
         s.put("Title", info.getTitle() == null ? "" : info.getTitle());
         s.put("Author", info.getAuthor() == null ? "" : info.getAuthor());
         s.put("Subject", info.getSubject() == null ? "" : info.getSubject());
         s.put("Keywords", info.getKeywords() == null ? "" : info.getKeywords());
         return s;
      }
   }

   /** The text of the pages ("3" or "2-5"; null for all) as one string. */
   public Object extractText(String path, String password, String pages, String type, boolean a, boolean b, boolean c, String encoding) throws IOException {
      try (PDDocument doc = open(path, password)) {
         PDFTextStripper stripper = new PDFTextStripper();
         if (pages != null && !pages.isEmpty()) {
            String[] range = pages.split("-");
            stripper.setStartPage(Integer.parseInt(range[0].trim()));
            stripper.setEndPage(Integer.parseInt(range[range.length - 1].trim()));
         }
         return stripper.getText(doc);
      }
   }

   private final Set<String> fontDirs = new TreeSet<>();

   /** The font files (.ttf, .ttc, .otf, .afm) in the folders given to {@link #initFonts}. */
   public synchronized Object getAssemblerFontSet() {
      Set<String> fonts = new TreeSet<>();
      for (String dir : fontDirs) {
         File[] files = new File(dir).isDirectory() ? new File(dir).listFiles() : new File[] {new File(dir)};
         for (File f : files == null ? new File[0] : files) {
            if (f.getName().toLowerCase().matches(".*\\.(ttf|ttc|otf|afm)")) {
               fonts.add(f.getPath());
            }
         }
      }
      return fonts;
   }

   public synchronized void initFonts(List<String> userDirs, Object options, List<String> systemDirs) {
      fontDirs.addAll(userDirs);
      fontDirs.addAll(systemDirs);
   }

   /** PDF forms (cfpdfform) are not part of this server. */
   public Object getPDFFormCFDocProcessor(CFDocument document) {
      throw new UnsupportedOperationException("cfpdfform");
   }

   public int getNumPagesInPDFForm(Object formProcessor) {
      throw new UnsupportedOperationException("cfpdfform");
   }

   public byte[] mergePDF(byte[] pdf, Object formProcessor, String encryption, String ownerPassword, String userPassword,
         PdfPermissions permissions) {
      throw new UnsupportedOperationException("cfpdfform");
   }
}
