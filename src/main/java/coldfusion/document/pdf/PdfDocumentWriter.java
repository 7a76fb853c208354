/*
 * Adapts an iText PdfWriter to the document writer interface. Pages are drawn through Graphics2D
 * objects made on the writer's direct content, bookmarks are added at the root outline, and link
 * URLs are only collected in a list.
 */
package coldfusion.document.pdf;

import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws pages into iText's PDF writer; text goes through the font mapper.
 */
public class PdfDocumentWriter implements DocumentWriter {
   private final PdfWriter pdfWriter;
   private final FontMapper fontMapper;
   private final List<String> links = new ArrayList<>();

   public PdfDocumentWriter(PdfWriter pdfWriter, FontMapper fontMapper) {
      this.pdfWriter = pdfWriter;
      // Without a mapper, the default font mapper is used.
      this.fontMapper = fontMapper != null ? fontMapper : new DefaultFontMapper();
   }

   public PdfWriter getPdfWriter() {
      return pdfWriter;
   }

   /** The links of the document's pages. */
   public List getLinks() {
      // This is the live list, not a copy; addLink appends to it.
      return links;
   }

   public Graphics2D createPageGraphics(float width, float height) {
      PdfContentByte cb = pdfWriter.getDirectContent();
      // Each call gives a new Graphics2D of the given size over the current page's direct content.
      return cb.createGraphics(width, height, fontMapper);
   }

   public void newPage(com.lowagie.text.Document document) {
      // Marking the page non-empty makes iText start a new page even when nothing was drawn, so a
      // blank page still counts.
      pdfWriter.setPageEmpty(false);
      document.newPage();
   }

   public void addBookmark(String title) {
      PdfContentByte cb = pdfWriter.getDirectContent();
      // The entry is attached to the root outline, so every bookmark is top level.
      new PdfOutline(cb.getRootOutline(), new PdfDestination(PdfDestination.FITH), title);
   }

   public void addLink(String url) {
      links.add(url);
   }
}
