package coldfusion.document;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;

/**
 * The PDF document being written, with the page count across all its sections (for page
 * numbers) and the number of pages printed so far.
 */
public class CFDocument extends Document {
   /**
    * Both counts start at 0; the total is set from outside, while printedPages only grows through
    * pagePrinted.
    */
   private int totalPageCount;
   private int printedPages;

   public CFDocument(Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
      super(pageSize, marginLeft, marginRight, marginTop, marginBottom);
   }

   public int getTotalPageCount() {
      return totalPageCount;
   }

   public void setTotalPageCount(int totalPageCount) {
      this.totalPageCount = totalPageCount;
   }

   public int getPrintedPages() {
      return printedPages;
   }

   /**
    * Package-private, so only code in coldfusion.document can advance the count, one call per
    * printed page.
    */
   void pagePrinted() {
      printedPages++;
   }
}
