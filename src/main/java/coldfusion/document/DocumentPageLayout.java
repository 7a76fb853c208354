package coldfusion.document;

import coldfusion.runtime.ApplicationException;

import java.util.Locale;
import java.util.Map;

/**
 * The page type (upper case), its portrait size in inches, the orientation and the margins.
 * Letter by default.
 */
public class DocumentPageLayout {
   private static final Map<String, double[]> SIZES = Map.of(
         "LETTER", new double[] {8.5, 11}, "LEGAL", new double[] {8.5, 14},
         "A4", new double[] {8.27, 11.69}, "A5", new double[] {5.83, 8.27},
         "B4", new double[] {9.84, 13.9}, "B5", new double[] {6.93, 9.84},
         "B4-JIS", new double[] {10.12, 14.33}, "B5-JIS", new double[] {7.17, 10.12});

   private String pagetype = "LETTER";
   private String orientation = "portrait";
   private double pagewidth = 8.5, pageheight = 11;
   private DocumentMargin margin = new DocumentMargin();

   public String getPagetype() {
      return pagetype;
   }

   /** A named type takes its size; CUSTOM keeps the size set. Any other name throws. */
   public void setPagetype(String pagetype) {
      String type = pagetype.toUpperCase(Locale.ROOT);
      double[] size = SIZES.get(type);
      if (size == null && !type.equals("CUSTOM")) {
         throw new IllegalArgumentException(pagetype);
      }
      this.pagetype = type;
      if (size != null) {
         pagewidth = size[0];
         pageheight = size[1];
      }
   }

   public String getOrientation() {
      return orientation;
   }

   public void setOrientation(String orientation) {
      this.orientation = orientation;
   }

   public double getPagewidth() {
      return pagewidth;
   }

   public void setPagewidth(double pagewidth) {
      this.pagewidth = pagewidth;
   }

   public double getPageheight() {
      return pageheight;
   }

   public void setPageheight(double pageheight) {
      this.pageheight = pageheight;
   }

   public DocumentMargin getMargin() {
      return margin;
   }

   public void setMargin(DocumentMargin margin) {
      this.margin = margin;
   }

   /** A custom page without its size. */
   public static class MissingPageSizeException extends ApplicationException {
   }
}
