/*
 * Holds the PDF-specific settings of a document and binds the shared CFDocument to an iText
 * PdfWriter on the given output stream. Passwords and permissions take effect only when
 * setEncryption runs. Viewer preferences and the font mapper take effect only when getWriter first
 * runs, so callers must set them before those calls. getWriter opens the document once and caches
 * one PdfDocumentWriter.
 */
package coldfusion.document.pdf;

import coldfusion.document.DocumentPageLayout;
import coldfusion.document.pdf.core.PdfPermissions;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;

public class PdfDocumentProperties extends DocumentProperties {

    public static final String FORMAT = "pdf";

    public static final String ENCRYPT_128_BIT = "128-bit";

    public static final String ENCRYPT_40_BIT = "40-bit";

    public static final String ENCRYPT_NONE = "none";

    private String userPassword;

    private String ownerPassword;

    private PdfViewerPreferences preference;

    private PdfPermissions pdfPermissions;

    private String encryption;

    private PdfDocumentWriter writer;

    private FontMapper fontMapper;

    private PdfWriter pdfWriter;

    public PdfDocumentProperties(DocumentPageLayout pageLayout, OutputStream out) throws DocumentException {
        super(pageLayout);
        // The superclass constructor has already built the CFDocument from the page size, so this
        // binds the writer to that document.
        pdfWriter = PdfWriter.getInstance(document, out);
    }

    @Override
    public String getFormat() {
        return FORMAT;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setOwnerPassword(String ownerPassword) {
        this.ownerPassword = ownerPassword;
    }

    public void setPreference(PdfViewerPreferences preference) {
        this.preference = preference;
    }

    public void setPdfPermission(PdfPermissions pdfPermissions) {
        this.pdfPermissions = pdfPermissions;
    }

    public void setFontMapper(FontMapper fontMapper) {
        this.fontMapper = fontMapper;
    }

    public String getEncryption() {
        return encryption;
    }

    /**
     * Accepts only 128-bit, 40-bit or none, ignoring case; any other value throws
     * IllegalArgumentException, and null fails on the first equalsIgnoreCase. Passwords and
     * permissions are read now, so later setter calls never reach the writer. With none, only the
     * field is recorded and the writer is not touched.
     */
    public void setEncryption(String encryption) throws InvalidEncryptionPermission, DocumentException {
        if (!(encryption.equalsIgnoreCase(ENCRYPT_128_BIT) || encryption.equalsIgnoreCase(ENCRYPT_40_BIT) 
                || encryption.equalsIgnoreCase(ENCRYPT_NONE))) {
            throw new IllegalArgumentException(encryption);
        }
        this.encryption = encryption;
        // Without permissions the mask is 0, so no operation is granted.
        int pdfPermissionBits = pdfPermissions == null ? 0 : pdfPermissions.getPermissionBits();
        if (encryption.equalsIgnoreCase(ENCRYPT_128_BIT)) {
            pdfWriter.setEncryption(true, userPassword, ownerPassword, pdfPermissionBits);
        } else if (encryption.equalsIgnoreCase(ENCRYPT_40_BIT)) {
            // these permissions cannot be expressed with 40-bit encryption
            if ((pdfPermissionBits & PdfWriter.ALLOW_FILL_IN) == PdfWriter.ALLOW_FILL_IN
                    || (pdfPermissionBits & PdfWriter.ALLOW_SCREENREADERS) == PdfWriter.ALLOW_SCREENREADERS
                    || (pdfPermissionBits & PdfWriter.ALLOW_ASSEMBLY) == PdfWriter.ALLOW_ASSEMBLY
                    || (pdfPermissionBits & PdfWriter.ALLOW_DEGRADED_PRINTING) == PdfWriter.ALLOW_DEGRADED_PRINTING
                            && ((pdfPermissionBits & PdfWriter.ALLOW_PRINTING) != PdfWriter.ALLOW_PRINTING)) {
                // Because && binds tighter than ||, degraded printing is rejected only when full
                // printing is absent: degraded plus full printing passes, while degraded printing
                // alone throws.
                throw new InvalidEncryptionPermission();

            }

            pdfWriter.setEncryption(false, userPassword, ownerPassword, pdfPermissionBits);
        }
    }

    @Override
    public synchronized DocumentWriter getWriter() throws DocumentException {
        // Synchronized so concurrent callers open the document only once and all receive the same
        // writer.
        if (writer == null) {
            document.open();
            if (preference != null) {
                pdfWriter.setViewerPreferences(preference.getPreferences());
            }
            writer = new PdfDocumentWriter(pdfWriter, fontMapper);
        }
        return writer;
    }

}
