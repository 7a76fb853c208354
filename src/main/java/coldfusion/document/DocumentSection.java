/*
 * Lays out one frame's HTML content and splits it into page slices for export. The constructor
 * sizes the editor pane to the content width divided by the scale and may lower the scale so the
 * widest content fits. It then walks the document's elements to record forced page breaks and link
 * targets. Next it builds the cut list slice by slice, pulling a cut back to a forced break or to
 * the top of a line it would split. print passes the whole section to the exporter.
 */
package coldfusion.document;

import coldfusion.document.spi.Exporter;

import ice.storm.StormBase;
import ice.storm.print.StormPageFormat;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;

/**
 * One laid-out part of the document: its content cut into pages (at forced page breaks, else
 * between lines) for its page format and scale. Printing hands it to the exporter.
 */
public class DocumentSection {
   final DocumentFrame frame;
   private final Exporter exporter;
   final StormPageFormat format;
   final double scale;
   final JEditorPane pane;
   /** Page starts and ends in layout pixels: page i shows [cuts[i], cuts[i+1]). */
   final List<Integer> cuts = new ArrayList<>();
   final List<String> links = new ArrayList<>();

   DocumentSection(DocumentFrame frame, Exporter exporter) throws BadLocationException {
      this.frame = frame;
      this.exporter = exporter;
      // A section's own properties override the document's page format.
      format = frame.sectionProps != null ? frame.sectionProps.getPageFormat() : frame.docProps.getStormPageFormat();
      pane = frame.getContentPane();
      double contentW = format.getPageWidth() - format.getMargin(2) - format.getMargin(4);
      double contentH = format.getPageHeight() - format.getMargin(1) - format.getMargin(3);
      // Scale is a percentage, and 0 or less means 100%; a scale of 80 gives s = 0.8, so a content
      // width of 600 lays out at 750.
      double s = frame.docProps.getScale() > 0 ? frame.docProps.getScale() / 100 : 1;
      Boolean fit = frame.sectionProps != null ? frame.sectionProps.getScaleToFit() : null;
      int width = (int) (contentW / s);
      // Sizing to the width with an oversized height lets the pane lay out before its minimum
      // width is read.
      pane.setSize(width, Short.MAX_VALUE);
      int minWidth = pane.getMinimumSize().width;
      // The section's setting wins when set, else the document's. The scale is lowered only when
      // the content is wider than the page: contentW 600 and minWidth 1000 give s = 0.6 and a
      // layout width of 1000.
      if ((fit != null ? fit : frame.docProps.isScaleToFit()) && minWidth > width) {
         s = contentW / minWidth;
         width = minWidth;
      }
      scale = s;
      // The pane is resized to the final width so the preferred height matches the layout that
      // will be cut.
      pane.setSize(width, Short.MAX_VALUE);
      int height = pane.getPreferredSize().height;
      pane.setSize(width, height);

      List<Integer> forced = new ArrayList<>();
      ElementIterator it = new ElementIterator(pane.getDocument());
      for (Element e; (e = it.next()) != null; ) {
         AttributeSet a = e.getAttributes();
         Object cls = a.getAttribute(HTML.Attribute.CLASS);
         if (cls != null && cls.toString().contains(StormBase.PAGE_BREAK_CLASS)) {
            // Records the y pixel where each element whose class contains the page-break marker
            // starts.
            forced.add((int) pane.modelToView2D(e.getStartOffset()).getY());
         }
         // Link targets are gathered in document order; an anchor without an href is skipped.
         Object anchor = a.getAttribute(HTML.Tag.A);
         if (anchor instanceof AttributeSet && ((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF) != null) {
            links.add(((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF).toString());
         }
      }
      // One page holds contentH/s layout pixels, kept at least 1 so the loop always advances;
      // contentH 720 at s = 0.8 gives 900.
      int slice = Math.max(1, (int) (contentH / s));
      cuts.add(0);
      for (int start = 0; start < height; ) {
         int end = start + slice;
         // The earliest forced break strictly inside (start, end) shortens the page; a break
         // exactly at start is ignored, which keeps an empty page from forming.
         for (int y : forced) {
            if (y > start && y < end) {
               end = y;
            }
         }
         // Only a full-length cut short of the end checks the line under it. If that line starts
         // inside the page, crosses the cut and is shorter than a page, the page ends above it, so
         // the line moves whole to the next page.
         if (end == start + slice && end < height) {
            Rectangle line = pane.modelToView2D(pane.viewToModel2D(new Point(1, end))).getBounds();
            if (line.y > start && line.y < end && line.y + line.height > end && line.height < slice) {
               end = line.y;
            }
         }
         // Clamping to the height makes the last cut equal the content height, which ends the
         // loop.
         start = Math.min(end, height);
         cuts.add(start);
      }
      // Empty content (height 0) still yields one page, [0, 0).
      if (cuts.size() == 1) {
         cuts.add(0);
      }
   }

   /**
    * Pages are the gaps between cuts, so n+1 cuts make n pages.
    */
   public int getSectiontotalpagecount() {
      return cuts.size() - 1;
   }

   /** Writes the pages into the document (opening it on the first page). */
   public void print() throws Exception {
      exporter.export(this);
   }

   public void releaseStormBase() {
      frame.getStormBase().dispose();
   }
}
