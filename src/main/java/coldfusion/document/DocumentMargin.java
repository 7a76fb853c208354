/*
 * Holds four page margins, each set on its own, and the error raised when margins leave no room on
 * the page.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * Page margins in inches; -1 leaves the page format's own margin.
 */
public class DocumentMargin {
   /**
    * Each side starts at -1, the marker for an unset side; the setters store any value without
    * checks, negatives included.
    */
   private double top = -1, bottom = -1, left = -1, right = -1;

   public double getTop() {
      return top;
   }

   public void setTop(double top) {
      this.top = top;
   }

   public double getBottom() {
      return bottom;
   }

   public void setBottom(double bottom) {
      this.bottom = bottom;
   }

   public double getLeft() {
      return left;
   }

   public void setLeft(double left) {
      this.left = left;
   }

   public double getRight() {
      return right;
   }

   public void setRight(double right) {
      this.right = right;
   }

   /** Margins that do not leave room on the page. */
   public static class InvalidMarginException extends ApplicationException {
      public final String margins;
      public final String pagesize;

      public InvalidMarginException(String margins, String pagesize) {
         // The text given to the superclass joins both strings with " > ", so margins "2,2" and
         // page size "3" give "2,2 > 3".
         super(margins + " > " + pagesize);
         this.margins = margins;
         this.pagesize = pagesize;
      }
   }
}
