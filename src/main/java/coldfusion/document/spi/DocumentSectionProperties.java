package coldfusion.document.spi;

import ice.storm.print.StormPageFormat;

/**
 * A section's page format (with its own margins), bookmark name, the pages of a PDF form that
 * come before it, and whether it is scaled to fit.
 */
public class DocumentSectionProperties {
   private final StormPageFormat pageFormat;
   private String sectionName;
   /**
    * 0 unless set.
    */
   private int shiftPageCount;
   /**
    * Null until setScaleToFit is called.
    */
   private Boolean scaleToFit;

   public DocumentSectionProperties(StormPageFormat pageFormat) {
      this.pageFormat = pageFormat;
   }

   public StormPageFormat getPageFormat() {
      return pageFormat;
   }

   public String getSectionName() {
      return sectionName;
   }

   public void setSectionName(String sectionName) {
      this.sectionName = sectionName;
   }

   public int getShiftPageCount() {
      return shiftPageCount;
   }

   public void setShiftPageCount(int shiftPageCount) {
      this.shiftPageCount = shiftPageCount;
   }

   /** Null: as the document. */
   public Boolean getScaleToFit() {
      return scaleToFit;
   }

   /**
    * Takes a primitive, so once set the value cannot go back to null.
    */
   public void setScaleToFit(boolean scaleToFit) {
      this.scaleToFit = scaleToFit;
   }
}
