// Stand-in for the PDF service that another bundle of the product registers in OSGi: it reads a
// PDF's properties and text with PDFBox.
package coldfusion.osgi.services;

import coldfusion.runtime.Struct;

import java.io.File;
import java.io.IOException;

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
         s.put("Title", String.valueOf(info.getTitle() == null ? "" : info.getTitle()));
         s.put("Author", String.valueOf(info.getAuthor() == null ? "" : info.getAuthor()));
         s.put("Subject", String.valueOf(info.getSubject() == null ? "" : info.getSubject()));
         s.put("Keywords", String.valueOf(info.getKeywords() == null ? "" : info.getKeywords()));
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
}
