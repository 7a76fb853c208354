package coldfusion.document.spi;

import java.awt.Graphics2D;

/**
 * Where the pages are drawn: each page gives a graphics of its size in points.
 */
public interface DocumentWriter {
   /**
    * The PDF writer draws on the current page's direct content, so draw before newPage ends the
    * page.
    */
   Graphics2D createPageGraphics(float width, float height);

   /** Ends the current page of the document, even when nothing was drawn on it. */
   void newPage(com.lowagie.text.Document document);

   /** Adds a bookmark to the current page. */
   void addBookmark(String title);

   /** Records a link of the document. */
   void addLink(String url);
}
