/*
 * Lays out each page of a section in a fixed order: new page, watermark, content slice,
 * page-number callback, header, footer, then bookmark and links on the first page. The page count
 * kept on the shared document drives both page breaks and numbering across sections. The section
 * supplies the cut positions and scale; the frame supplies the writer, the decorations and the
 * callback.
 */
package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;

import com.icesoft.util.PageDecorator.HeaderFooterDecoration.InvalidHeaderFooterSizeException;
import com.lowagie.text.Rectangle;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;

/**
 * Prints a section's pages through the document's writer: the watermark, the content slice
 * scaled into the margins, then the header in the top margin and the footer in the bottom one,
 * with the page numbers counted across the document.
 */
public class DocumentExporter implements Exporter {
   public void export(DocumentSection section) throws Exception {
      DocumentFrame frame = section.frame;
      DocumentProperties props = frame.docProps;
      CFDocument document = props.getDocument();
      float pageW = (float) section.format.getPageWidth(), pageH = (float) section.format.getPageHeight();
      double top = section.format.getMargin(1), left = section.format.getMargin(2);
      double bottom = section.format.getMargin(3), right = section.format.getMargin(4);
      double contentW = pageW - left - right;
      // The section's shift is added to every printed page number, but not to section page
      // numbers.
      int shift = frame.sectionProps != null ? frame.sectionProps.getShiftPageCount() : 0;
      int pages = section.getSectiontotalpagecount();
      for (int i = 0; i < pages; i++) {
         document.setPageSize(new Rectangle(pageW, pageH));
         DocumentWriter writer = props.getWriter();
         // The first page of the whole document uses the page already open, and every later page
         // starts a new one.
         if (document.getPrintedPages() > 0) {
            writer.newPage(document);
         }
         // With 3 pages already printed and a shift of 0, this page is number 4.
         int current = document.getPrintedPages() + 1 + shift;
         // If the total count was never set, it stays 0 and total equals current instead.
         int total = Math.max(document.getTotalPageCount(), current);
         Graphics2D g = writer.createPageGraphics(pageW, pageH);
         try {
            Image wm = props.getWaterMarkImage();
            if (wm != null) {
               ImageIcon icon = new ImageIcon(wm);
               // Centres the watermark: a 200-wide image on a 612-wide page starts at x 206.
               g.drawImage(icon.getImage(), (int) (pageW - icon.getIconWidth()) / 2, (int) (pageH - icon.getIconHeight()) / 2, null);
            }
            Graphics2D c = (Graphics2D) g.create();
            c.translate(left, top);
            // The clip is the slice height in page units: cuts at 0 and 800 with scale 0.75 give
            // 600.
            c.clip(new Rectangle2D.Double(0, 0, contentW, (section.cuts.get(i + 1) - section.cuts.get(i)) * section.scale));
            c.scale(section.scale, section.scale);
            // The shift runs in pane units after scaling, so the slice's top cut lands at the top
            // margin.
            c.translate(0, -section.cuts.get(i));
            section.pane.print(c);
            c.dispose();
            // Runs before the decorations, so the scope holds this page's numbers when the header
            // and footer are built.
            if (frame.pageNoCallbackHandler != null) {
               frame.pageNoCallbackHandler.pageChanged(current, total, i + 1, pages);
            }
            drawDecoration(g, "header", frame.header, current, total, i + 1, pages, left, 0, contentW, top, section.scale);
            drawDecoration(g, "footer", frame.footer, current, total, i + 1, pages, left, pageH - bottom, contentW, bottom, section.scale);
         } finally {
            g.dispose();
         }
         // The bookmark and external links are added once per section, on its first page.
         if (i == 0 && props.isBookmarkEnabled() && frame.sectionProps != null && frame.sectionProps.getSectionName() != null) {
            writer.addBookmark(frame.sectionProps.getSectionName());
         }
         if (i == 0 && props.isExternalLinksOn()) {
            section.links.forEach(writer::addLink);
         }
         // Counted last, so the next page both gets a new page and numbers one higher.
         document.pagePrinted();
      }
   }

   /** Draws a header or footer centred in its margin; one taller than the margin is an error. */
   private static void drawDecoration(Graphics2D g, String type, HeaderFooterContentProvider provider, int current,
         int total, int sectionPage, int sectionTotal, double x, double y, double width, double room, double scale)
         throws Exception {
      if (provider == null) {
         return;
      }
      String html;
      try {
         html = provider.getContent(current, total, sectionPage, sectionTotal);
      } catch (Exception | Error e) {
         throw e;
      } catch (Throwable t) {
         throw new Exception(t);
      }
      if (html == null || html.trim().isEmpty()) {
         return;
      }
      JEditorPane pane = new JEditorPane("text/html", html);
      pane.setOpaque(false);
      // Lays out at the unscaled width, so the scaled result fills the margin: 540 wide at scale
      // 0.75 gives 720.
      int w = (int) (width / scale);
      // The very tall size first lets the preferred height be measured at the fixed width.
      pane.setSize(w, Short.MAX_VALUE);
      int h = pane.getPreferredSize().height;
      pane.setSize(w, h);
      // A height of 100 at scale 0.75 needs 75, which does not fit a 72-unit margin.
      if (h * scale > room) {
         throw new Exception(type, new InvalidHeaderFooterSizeException(type, (float) (h * scale)));
      }
      Graphics2D d = (Graphics2D) g.create();
      // Centres vertically: 60 units of content in a 72-unit margin start 6 below y.
      d.translate(x, y + (room - h * scale) / 2);
      d.scale(scale, scale);
      pane.print(d);
      d.dispose();
   }
}
