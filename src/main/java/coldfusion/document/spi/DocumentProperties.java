/*
 * Base for format-specific document settings: turns a DocumentPageLayout into a StormPageFormat
 * and an empty CFDocument of the same page size, and holds rendering flags that subclasses and
 * callers read. A static block sets JVM-wide system properties for the HTML renderer when the
 * class is first loaded. Page size, orientation and margins are fixed in the constructor, and
 * createDocumentSection clones that format so each section can carry its own margins. Subclasses
 * supply the format name and the writer.
 */
package coldfusion.document.spi;

import coldfusion.document.CFDocument;
import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentPageLayout;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;

import ice.storm.print.StormPageFormat;
import ice.util.unit.InchUnit;

import java.awt.Image;

/**
 * The common document properties used to represent the &lt;document&gt; tag.
 *
 */
public abstract class DocumentProperties {

    static {
        // These run once on class loading, before any instance exists, and apply to the whole JVM,
        // so every renderer in the process sees them.
        System.setProperty("ice.browser.verbose", "false");
        System.setProperty("ice.pilots.html4.encodeImageURL", "true");
        // Suppresses font loading messages when document tag is used
        System.setProperty("ice.pilots.html4.traceFonts", "false");
        // Handles scaling of tables for CFDocument PDF functionality
        System.setProperty("ice.pilots.html4.print.resizeTables", "true");
        System.setProperty("ice.pilots.html4.GraphicExtension", "ice.pilots.html4.MacromediaCSSExtension");
        System.setProperty("macromedia.fractionalMetrics", "true");
        System.setProperty("ice.pilots.html4.fractionalMetrics", "VALUE_FRACTIONALMETRICS_ON");
    
    	System.setProperty("ice.storm.use14","true");
    	// META HTTP-EQUIV Refresh stays disabled unless explicitly enabled by system property
		System.setProperty("ice.pilots.html4.metaEquivHttpRefreshEnabled", System.getProperty("cfdocument.metahttpequivrefresh.localfile", "false"));
        // Font provider order differs on Mac OS X
        boolean isMac = System.getProperty("os.name").equals("Mac OS X");
        // On Mac OS X the BrowserFontProvider is tried first; elsewhere it comes after the two ice
        // providers. The check is an exact match on os.name.
        if (isMac) {
            System.setProperty("ice.pilots.html4.addonFontProviders",
                               "coldfusion.document.font.BrowserFontProvider,ice.pilots.html4.FractionalDeviceFontProvider,ice.pilots.html4.HeadlessJavaFontProvider");
            System.setProperty("ice.pilots.html4.printerFontProviders",
                               "coldfusion.document.font.BrowserFontProvider,ice.pilots.html4.FractionalDeviceFontProvider,ice.pilots.html4.HeadlessJavaFontProvider");

        } else {
            System.setProperty("ice.pilots.html4.addonFontProviders",
                               "ice.pilots.html4.FractionalDeviceFontProvider,ice.pilots.html4.HeadlessJavaFontProvider,coldfusion.document.font.BrowserFontProvider");
            System.setProperty("ice.pilots.html4.printerFontProviders",
                               "ice.pilots.html4.FractionalDeviceFontProvider,ice.pilots.html4.HeadlessJavaFontProvider,coldfusion.document.font.BrowserFontProvider");
        }
    }

    protected boolean printAllFrames;

    protected DocumentPageLayout pageLayout;

    protected StormPageFormat pageFormat;

    protected double scale;

    protected CFDocument document;

    protected boolean bookmarkEnabled;

    /**
     * Backgrounds and external links start enabled; bookmarks and scale-to-fit start disabled, and
     * scale starts at 0.0.
     */
    protected boolean bgVisible = true;

    protected boolean externalLinksOn = true;

	protected Image waterMarkImage;

    /**
     * setupPageFormat must run first because the page rectangle is taken from the resulting
     * format. The CFDocument gets all four margins 0, while the layout's margins go into the page
     * format.
     */
    public DocumentProperties(DocumentPageLayout pageLayout) {
        this.pageLayout = pageLayout;
        setupPageFormat();
        Rectangle rect = new Rectangle((float)pageFormat.getPageWidth(), (float)pageFormat.getPageHeight());
        document = new CFDocument(rect, 0, 0, 0, 0);
    }

    /**
     * A CUSTOM type, in any letter case, must give both width and height; a zero in either throws
     * MissingPageSizeException before any format is built.
     */
    protected void setupPageFormat() {
        if (pageLayout.getPagetype().equalsIgnoreCase("CUSTOM")) {
            if (pageLayout.getPagewidth() == 0 || pageLayout.getPageheight() == 0) {
                throw new DocumentPageLayout.MissingPageSizeException();
            }
        }

        pageFormat = new StormPageFormat();

        // LETTER and LEGAL are matched case-sensitively and use fixed size codes. Every other
        // type, CUSTOM included, takes its size in inches from pagewidth and pageheight.
        if (pageLayout.getPagetype().equals("LETTER")) {
            pageFormat.setPageSize(0);
        } else if (pageLayout.getPagetype().equals("LEGAL")) {
            pageFormat.setPageSize(3);
        } else {
            pageFormat.setPageSize(new InchUnit(pageLayout.getPagewidth()), new InchUnit(pageLayout.getPageheight()));
        }

        // Only the exact lowercase string landscape takes this branch; every other value gets
        // orientation 1.
        if (pageLayout.getOrientation().equals("landscape")) {
            pageFormat.setOrientation(0);
        } else {
            pageFormat.setOrientation(1);
        }
        // Margins are applied last, so unset sides fall back to the values this format already
        // holds.
        setupMargins(pageFormat, pageLayout.getMargin());
    }

    public CFDocument getDocument() {
        return document;
    }

    public abstract DocumentWriter getWriter() throws DocumentException;

    public abstract String getFormat();

    public DocumentPageLayout getPageLayout() {
        return pageLayout;
    }

    public StormPageFormat getStormPageFormat() {
        return pageFormat;
    }

    public boolean isPrintAllFrames() {
        return false;
    }

    public void setPrintAllFrames(boolean printAllFrames) {
        this.printAllFrames = printAllFrames;
    }

	public void setWatermarkImage(Image image) {
		this.waterMarkImage = image;
	}

	public Image getWaterMarkImage() {
		return waterMarkImage;
	}

    /**
     * @param scale the scale to set
     */
    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }

    public void setBackgroundVisible(boolean visible) {
        bgVisible = visible;
    }

    public boolean isBackGroundVisible() {
        return bgVisible;
    }

    public boolean isBookmarkEnabled() {
        return bookmarkEnabled;
    }

    public void setBookmarkEnabled(boolean bookmarkEnabled) {
        this.bookmarkEnabled = bookmarkEnabled;
    }

    /**
     * Clones the page format so a section's margins never change the document's own format. Sides
     * whose margin is -1 keep the document's values.
     */
    public DocumentSectionProperties createDocumentSection(DocumentMargin margin, String sectionName,
                                                           int pageShift) {
        StormPageFormat sectionPageFormat = (StormPageFormat) pageFormat.clone();
        setupMargins(sectionPageFormat, margin);
        DocumentSectionProperties docSection = new DocumentSectionProperties(sectionPageFormat);
        docSection.setSectionName(sectionName);
        docSection.setShiftPageCount(pageShift);
        return docSection;
    }

    /**
     * -1 marks a side as unset and leaves the format's current margin in place. Validation runs
     * before any setter, so an invalid margin leaves the format untouched. The side codes match
     * validateMargins: 1 top, 3 bottom, 2 left, 4 right.
     */
    private void setupMargins(StormPageFormat pageFormat, DocumentMargin margin) {
        validateMargins(pageFormat, margin);
        if (margin.getTop() != -1) {
            pageFormat.setMargin(new InchUnit(margin.getTop()), 1);
        }
        if (margin.getBottom() != -1) {
            pageFormat.setMargin(new InchUnit(margin.getBottom()), 3);
        }
        if (margin.getLeft() != -1) {
            pageFormat.setMargin(new InchUnit(margin.getLeft()), 2);
        }
        if (margin.getRight() != -1) {
            pageFormat.setMargin(new InchUnit(margin.getRight()), 4);
        }
    }

    // the unit is inches
    private void validateMargins(StormPageFormat pageFormat, DocumentMargin margin) {
        double height = pageLayout.getPageheight();
        double width = pageLayout.getPagewidth();
        // An unset side uses the format's current margin multiplied by 0.014, so it can be
        // compared with the layout's inch values.
        double dTop = margin.getTop() == -1 ? pageFormat.getMargin(1) * 0.014 : margin.getTop();
        double dBottom = margin.getBottom() == -1 ? pageFormat.getMargin(3) * 0.014 : margin.getBottom();
        double dLeft = margin.getLeft() == -1 ? pageFormat.getMargin(2) * 0.014 : margin.getLeft();
        double dRight = margin.getRight() == -1 ? pageFormat.getMargin(4) * 0.014 : margin.getRight();

        // Each pair must fit within the layout's page size: with pageheight 11, top 6 and bottom 6
        // sum to 12 and throw, while an equal sum passes. Top and bottom are checked first, so
        // only that failure is reported when both pairs are too large.
        if (dTop + dBottom > height) {
            throw new DocumentMargin.InvalidMarginException("margintop=" + dTop + ", marginbottom="
                                                            + dBottom, "pageheight=" + height);
        } else if (dLeft + dRight > width) {
            throw new DocumentMargin.InvalidMarginException("marginleft=" + dLeft + ", marginright="
                                                            + dRight, "pagewidth=" + width);
        }
    }

    /**
     * @param isOn whether external links can be opened
     */
    public void setExternalLinksOn(boolean isOn) {
        this.externalLinksOn = isOn;
    }

    /**
     * @return whether external links can be opened
     */
    public boolean isExternalLinksOn() {
        return externalLinksOn;
    }

    private boolean scaleToFit;

    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }
}
