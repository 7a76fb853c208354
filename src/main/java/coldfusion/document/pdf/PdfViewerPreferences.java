package coldfusion.document.pdf;

/**
 * How a viewer opens the PDF: iText's page layout and page mode flags.
 */
public class PdfViewerPreferences {
   /**
    * Passed unchanged to setViewerPreferences on the first getWriter call.
    */
   private int preferences;

   public PdfViewerPreferences(int preferences) {
      this.preferences = preferences;
   }

   public int getPreferences() {
      return preferences;
   }
}
