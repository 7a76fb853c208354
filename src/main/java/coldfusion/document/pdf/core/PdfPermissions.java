/*
 * Collects PDF permission flags: each allow method ORs one iText permission constant into an int,
 * and getPermissionBits returns the combined mask.
 */
package coldfusion.document.pdf.core;

import com.lowagie.text.pdf.PdfWriter;

/**
 * The permissions of an encrypted PDF, as iText's permission bits.
 */
public class PdfPermissions {
   /**
    * Starts at zero, so no permission is granted until it is allowed; calling an allow method
    * twice changes nothing.
    */
   private int bits;

   public void allowPrinting() {
      bits |= PdfWriter.ALLOW_PRINTING;
   }

   public void allowModifyContents() {
      bits |= PdfWriter.ALLOW_MODIFY_CONTENTS;
   }

   public void allowCopy() {
      bits |= PdfWriter.ALLOW_COPY;
   }

   public void allowModifyAnnotations() {
      bits |= PdfWriter.ALLOW_MODIFY_ANNOTATIONS;
   }

   public void allowFillIn() {
      bits |= PdfWriter.ALLOW_FILL_IN;
   }

   public void allowAssembly() {
      bits |= PdfWriter.ALLOW_ASSEMBLY;
   }

   public void allowScreenReaders() {
      bits |= PdfWriter.ALLOW_SCREENREADERS;
   }

   public void allowDegradePrinting() {
      bits |= PdfWriter.ALLOW_DEGRADED_PRINTING;
   }

   public int getPermissionBits() {
      return bits;
   }
}
