/*
 * Turns HTML, a URL, a file or presentation slides into a PDF held in memory, then writes it to a
 * file, stores its bytes in a page variable, or streams it to the response and aborts the page.
 * Attribute setters check their values as they are set. doStartTag checks nesting, passwords and
 * the output file and builds the document properties and connection settings. doAfterBody captures
 * the body or turns slides into queued sections, applies encryption and renders, and doEndTag
 * delivers the bytes. Office files given by srcfile are exported through OpenOfficeUNOHelper
 * inside doStartTag, and cleanup resets every field so the instance starts clean when reused.
 */
package coldfusion.tagext.document;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.document.AuthenticationFailedException;
import coldfusion.document.CFDocument;
import coldfusion.document.DefaultPageNoCallbackHandler;
import coldfusion.document.DocumentExporter;
import coldfusion.document.DocumentFileExistsException;
import coldfusion.document.DocumentFontMapper;
import coldfusion.document.DocumentInvalidEncryptionPermission;
import coldfusion.document.DocumentInvalidEncryptionStrength;
import coldfusion.document.DocumentInvalidFontembedOption;
import coldfusion.document.DocumentInvalidHeaderFooterSizeException;
import coldfusion.document.DocumentInvalidMarginSizeException;
import coldfusion.document.DocumentInvalidMimeTypeException;
import coldfusion.document.DocumentInvalidOrientationException;
import coldfusion.document.DocumentInvalidParentTagException;
import coldfusion.document.DocumentInvalidSrcException;
import coldfusion.document.DocumentInvalidUnitException;
import coldfusion.document.DocumentInvalidWaterMarkFileException;
import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentMissingEncryptionAttribute;
import coldfusion.document.DocumentMissingPageSizeException;
import coldfusion.document.DocumentNotAllowedEncryptionPermission;
import coldfusion.document.DocumentPageLayout;
import coldfusion.document.DocumentProcessTimeOutException;
import coldfusion.document.DocumentProcessor;
import coldfusion.document.DocumentRenderException;
import coldfusion.document.DocumentScope;
import coldfusion.document.DocumentSection;
import coldfusion.document.DocumentSrcOutboundUrlBlockedException;
import coldfusion.document.DocumentUnknownFormatException;
import coldfusion.document.OpenOfficeUNOHelper;
import coldfusion.document.pdf.InvalidEncryptionPermission;
import coldfusion.document.pdf.PdfDocumentProperties;
import coldfusion.document.pdf.core.PdfPermissions;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;
import coldfusion.document.spi.core.URLConnectionSettings;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.jsp.JspWriterIncludeResponse;
import coldfusion.pdf.core.PDFFormException;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.NotSupportedFormatException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.security.OutboundUrlNotAllowedException;
import coldfusion.server.DocumentService;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.lang.DocumentTagException;
import coldfusion.tagext.net.ResolvePage;
import coldfusion.util.CFFileServlet;
import coldfusion.util.RB;
import coldfusion.util.Semaphore;
import coldfusion.util.Utils;
import coldfusion.vfs.SandboxFileGuard;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import com.icesoft.util.PageDecorator.HeaderFooterDecoration;
import com.lowagie.text.Rectangle;

import ice.util.unit.PointUnit;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import javax.swing.JFileChooser;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.http.HttpFileObject;
import org.apache.commons.vfs2.provider.http4.Http4FileObject;
import org.apache.commons.vfs2.provider.url.UrlFileObject;

/**
 * Body tag handler whose fields carry attribute values from the setters through doStartTag,
 * doAfterBody and doEndTag; doFinally and release both call cleanup to restore the defaults.
 */
public class DocumentTag extends GenericTag implements BodyTag {

	private static final long serialVersionUID = 1L;

	/**
	 * Permission returned by getPermission, named after the tag.
	 */
	private static final GenericTagPermission tp = new GenericTagPermission("cfdocument");

	private String filename = null;
	private boolean overwrite = false;
	private String name = null;
	/**
	 * Starts as unknown; setFormat only ever stores PDF_FORMAT, and cleanup sets PDF_FORMAT
	 * directly.
	 */
	private Integer format = DocumentService.UNKNOWN_FORMAT;
	private String pagetype = "LETTER";
	private double pageheight;
	private double pagewidth;
	private String orientation = "portrait";
	/**
	 * A value of -1 marks a margin that was not given; setupDocument only overrides the
	 * DocumentMargin side when the value is not -1.
	 */
	private double margintop = -1;
	private double marginbottom = -1;
	private double marginleft = -1;
	private double marginright = -1;
	private String unit = "in";
	private String content = null;
	/**
	 * In-memory target that the PDF document properties write into; doEndTag copies it to a file,
	 * the response or a page variable, and getByteOut refills it on the office export path.
	 */
	private ByteArrayOutputStream byteOut = null;
	private DocumentProperties docProperties;
	private CFDocument document = null;
	/**
	 * Set by setHaveSectionTag together with a new section queue; doAfterBody uses it to choose
	 * between rendering the whole content and printing queued sections.
	 */
	private boolean bHaveSectionTag = false;
	private String charset = null;
	private URL baseurl = null;
	private DocumentMargin margin = new DocumentMargin();
	private DocumentPageLayout pagelayout = new DocumentPageLayout();
	/**
	 * Value of the http.agent system property saved in doStartTag and written back in doEndTag,
	 * with null restored as an empty string.
	 */
	private String http_agent = "";
	/**
	 * Queue of DocumentSection objects, created by setHaveSectionTag and handed to each
	 * DocumentProcessor call; doAfterBody sums their page counts, then prints and removes each
	 * one.
	 */
	private List docSections = null;
	private boolean backgroundvisible = true;
	/**
	 * Either a boolean string or "selective"; setupDocument picks the DocumentFontMapper mode from
	 * it.
	 */
	private String fontembed = "yes";

	private double scale = 0d;

	/**
	 * One of "none", "128-bit" or "40-bit"; any value other than none makes setupEncrytion apply
	 * passwords and permissions.
	 */
	private String encryption = "none";

	private String ownerpassword = null;

	private String userpassword = null;

	private String permissions = null;

	/**
	 * setSrc fills either srcUrl or sourceFile, while setSrcfile always fills sourceFile;
	 * processContent prefers body content, then srcUrl, then sourceFile.
	 */
	private String src;
	private URL srcUrl;
	private File sourceFile;
	private String srcfile;
	private String mimetype;

	private boolean bookmark;

	private boolean printAllFrames;

	private String saveAsName;

	/**
	 * When true, getBaseURL uses the base template path as a file URL instead of the request URL.
	 */
	private boolean localUrl = false;

	private String proxyHost;
	private int proxyPort = 80;
	private String proxyUser;
	private String proxyPassword;
	private String authUser;
	private String authPassword;

	private String userAgent;

	/**
	 * Set by a nested form tag; it requires section tags, makes setupEncrytion skip its work and
	 * makes createDoc merge the form into the output.
	 */
	private boolean childPDFFormTag = false;

	private Object pdfCFDocumentProcessor; // object of the CFDocumentProcessor

	/**
	 * Page count kept for the nested form tag through its getter and setter; cleanup resets it to
	 * zero.
	 */
	private int pdfFormPageCount = 0;

	/**
	 * True only while this instance holds the taskwaiter permit, so each acquire is matched by
	 * exactly one release in doAfterBody's finally block.
	 */
	private boolean bSingleThreadInUse = false;

	/**
	 * Single permit shared by every instance; under a standard license doAfterBody takes it so
	 * only one document renders at a time.
	 */
	private static Semaphore taskwaiter = new Semaphore(1);

	/**
	 * Built by setPermissions from the permissions list and passed to the PDF properties in
	 * setupEncrytion; null when no permissions were given.
	 */
	private PdfPermissions pdfPermissions;

	/**
	 * Created in doStartTag around the page's shared document scope and passed to every
	 * DocumentProcessor.
	 */
	private PageNoCallbackHandler pageNoCallbackHandler;

	private Exporter exporter;

	private URLConnectionSettings urlConnSettings;

	private HeaderFooterContentProvider header;

	private HeaderFooterContentProvider footer;

	private boolean scaleToFit;

	/**
	 * Section properties for the current slide, set in createSections and passed to
	 * DocumentProcessor only when not null.
	 */
	DocumentSectionProperties docSectionProps = null;

	// Variables used for slide support
	private static boolean initialized = false;

	private static DocumentService documentService = null;

	/**
	 * Per-request folder holding the slide HTML files; deleted in doAfterBody's finally block when
	 * bPPTProcessed is set.
	 */
	private File htmlDir;

	/**
	 * Folder under the runtime temp cache directory that holds all slide HTML folders.
	 */
	private static final String TEMP_FOLDER = "CFFileServlet/htmlfiles";

	/**
	 * Slide height and width reported by the presentation service; adjustDocumentDimension uses
	 * them as point sizes for the page.
	 */
	private int pptheight;

	private int pptwidth;

	/**
	 * Set once slides have been converted, so doAfterBody knows to delete htmlDir.
	 */
	private boolean bPPTProcessed = false;

	/**
	 * This field and the five after it only affect export through OpenOfficeUNOHelper, read in
	 * setOOPDFExportProperties.
	 */
	private boolean tagged = false;

	private boolean pdfa = false;

	private boolean formfields = true;

	private String formsType = "FDF";

	private String permissionsPassword = null;

	/**
	 * Passed to the export helper whenever it is not null, which includes the default value.
	 */
	private String openPassword = "";

	public Integer getFormat() {
		return this.format;
	}

	protected Permission getPermission() {
		return DocumentTag.tp;
	}

	/**
	 * Only "pdf" is accepted, ignoring case; "flashpaper" gets its own NotSupportedFormatException
	 * and anything else is an unknown format.
	 */
	public void setFormat(String format_str) {
		if (format_str.equalsIgnoreCase("pdf")) {
			this.format = DocumentService.PDF_FORMAT;
		} else if (format_str.equalsIgnoreCase("flashpaper")) {
			throw new NotSupportedFormatException(format_str);
		} else {
			throw new DocumentUnknownFormatException(format_str);
		}
	}

	public String getFilename() {
		return this.filename;
	}

	public void setFilename(String filename) {
		// Resolved to a full path against the current page when the attribute is set, so the
		// existence check in doStartTag and the later write use the same absolute path.
		this.filename = Utils.getFileFullPath(filename, this.pageContext, true);
	}

	public boolean isOverwrite() {
		return this.overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOpenPassword(String password) {
		this.openPassword = password;
	}

	public String getPagetype() {
		return this.pagetype;
	}

	public void setPagetype(String pagetype) {
		// The field is assigned before validation, so an invalid type stays stored when the layout
		// rejects it and the IllegalArgumentException becomes DocumentInvalidPageTypeException.
		this.pagetype = pagetype;
		try {
			this.pagelayout.setPagetype(pagetype);
		} catch (IllegalArgumentException e) {
			throw new DocumentInvalidPageTypeException(pagetype);
		}
	}

	public double getPagewidth() {
		return this.pagewidth;
	}

	public void setPagewidth(double pw) {
		this.pagewidth = pw;
	}

	public double getPageheight() {
		return this.pageheight;
	}

	public void setPageheight(double ph) {
		this.pageheight = ph;
	}

	public String getOrientation() {
		return this.orientation;
	}

	/**
	 * Stores the lowercase form, so "LANDSCAPE" becomes "landscape", and passes it straight on to
	 * the page layout.
	 */
	public void setOrientation(String orientation) {
		if (orientation.equalsIgnoreCase("landscape")) {
			this.orientation = "landscape";
		} else if (orientation.equalsIgnoreCase("portrait")) {
			this.orientation = "portrait";
		} else {
			throw new DocumentInvalidOrientationException(orientation);
		}
		this.pagelayout.setOrientation(this.orientation);
	}

	public double getMargintop() {
		return this.margintop;
	}

	public void setMargintop(double m) {
		this.margintop = m;
	}

	public double getMarginbottom() {
		return this.marginbottom;
	}

	public void setMarginbottom(double m) {
		this.marginbottom = m;
	}

	public double getMarginleft() {
		return this.marginleft;
	}

	public void setMarginleft(double m) {
		this.marginleft = m;
	}

	public double getMarginright() {
		return this.marginright;
	}

	public void setMarginright(double m) {
		this.marginright = m;
	}

	public String getUnit() {
		return this.unit;
	}

	/**
	 * Keeps the caller's case, for example "CM"; setupDocument compares case-insensitively, so
	 * both forms work.
	 */
	public void setUnit(String unit) {
		if (unit.equalsIgnoreCase("in") || unit.equalsIgnoreCase("cm")) {
			this.unit = unit;
		} else {
			throw new DocumentInvalidUnitException(unit);
		}
	}

	public boolean isBackgroundvisible() {
		return this.backgroundvisible;
	}

	public void setBackgroundvisible(boolean backgroundvisible) {
		this.backgroundvisible = backgroundvisible;
	}

	public String getFontembed() {
		return this.fontembed;
	}

	/**
	 * Trims the value and accepts "selective" in any case; anything else must convert with
	 * Cast._boolean, and a failure reports the untrimmed original.
	 */
	public void setFontembed(String fontembed) {
		this.fontembed = fontembed.trim();
		if (!this.fontembed.equalsIgnoreCase("selective")) {
			try {
				Cast._boolean(this.fontembed);
			} catch (Cast.BooleanStringConversionException e) {
				throw new DocumentInvalidFontembedOption(fontembed);
			}
		}
	}

	public String getEncryption() {
		return this.encryption;
	}

	/**
	 * The value is trimmed before the check, so " 40-bit " is accepted and stored as "40-bit".
	 */
	public void setEncryption(String encryption) {
		encryption = encryption.trim();
		if (!encryption.equalsIgnoreCase("128-bit") && !encryption.equalsIgnoreCase("40-bit")
				&& !encryption.equalsIgnoreCase("none")) {
			throw new DocumentInvalidEncryptionStrength(encryption);
		}
		this.encryption = encryption.trim();
	}

	public void setOwnerpassword(String ownerpassword) {
		this.ownerpassword = ownerpassword;
	}

	public void setUserpassword(String userpassword) {
		this.userpassword = userpassword;
	}

	public String getPermissions() {
		return this.permissions;
	}

	/**
	 * Parses a comma-separated list, trimming and matching each token without regard to case;
	 * empty tokens are skipped, so "AllowPrinting,,AllowCopy" allows printing and copying. An
	 * unknown token, or a null or blank list, throws with the whole string, and every call starts
	 * from a fresh PdfPermissions.
	 */
	public void setPermissions(String permissions) {
		this.permissions = permissions;
		if (permissions == null || permissions.trim().length() == 0) {
			throw new DocumentInvalidEncryptionPermission(permissions);
		} else {
			this.pdfPermissions = new PdfPermissions();
			String[] permArr = permissions.split(",");
			for (int i = 0; i < permArr.length; i++) {
				String perm = permArr[i].trim();
				if (perm.equalsIgnoreCase("AllowPrinting")) {
					this.pdfPermissions.allowPrinting();
				} else if (perm.equalsIgnoreCase("AllowModifyContents")) {
					this.pdfPermissions.allowModifyContents();
				} else if (perm.equalsIgnoreCase("AllowCopy")) {
					this.pdfPermissions.allowCopy();
				} else if (perm.equalsIgnoreCase("AllowModifyAnnotations")) {
					this.pdfPermissions.allowModifyAnnotations();
				} else if (perm.equalsIgnoreCase("AllowFillIn")) {
					this.pdfPermissions.allowFillIn();
				} else if (perm.equalsIgnoreCase("AllowAssembly")) {
					this.pdfPermissions.allowAssembly();
				} else if (perm.equalsIgnoreCase("AllowScreenReaders")) {
					this.pdfPermissions.allowScreenReaders();
				} else if (perm.equalsIgnoreCase("AllowDegradedPrinting")) {
					this.pdfPermissions.allowDegradePrinting();
				} else if (perm.length() > 0) {
					throw new DocumentInvalidEncryptionPermission(permissions);
				}
			}
		}
	}

	public void setTagged(boolean tagged) {
		this.tagged = tagged;
	}

	public void setPdfa(boolean pdfa) {
		this.pdfa = pdfa;
	}

	public void setFormFields(boolean formfields) {
		this.formfields = formfields;
	}

	public void setFormsType(String formstype) {
		this.formsType = formstype;
	}

	public void setPermissionsPassword(String password) {
		this.permissionsPassword = password;
	}

	public double getScale() {
		return this.scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setScaleToFit(boolean scaleToFit) {
		this.scaleToFit = scaleToFit;
	}

	public boolean getScaleToFit() {
		return this.scaleToFit;
	}

	public boolean isBookmark() {
		return this.bookmark;
	}

	public void setBookmark(boolean bookmark) {
		this.bookmark = bookmark;
	}

	public boolean isPrintAllFrames() {
		return this.printAllFrames;
	}

	public void setPrintAllFrames(boolean printAllFrames) {
		this.printAllFrames = printAllFrames;
	}

	public String getSaveAsName() {
		return this.saveAsName;
	}

	public void setSaveAsName(String saveAsName) {
		this.saveAsName = saveAsName;
	}

	/**
	 * A blank value is rejected, and the trimmed value must pass the outbound URL policy before it
	 * is touched.
	 */
	public void setSrc(String src) {
		if (src == null || src.trim().length() == 0) {
			throw new DocumentInvalidSrcException(src);
		}

		src = src.trim();
		checkOutboundUrlPolicy(src);

		File f = VFSFileFactory.getFileObject(src);

		// Any value that is an HTTP-style VFS object, a relative path or a path that does not
		// exist is resolved into a URL against the page; for example "report.cfm" becomes a URL
		// next to the current page. Only an existing absolute path becomes sourceFile.
		if (isURL(f) || !f.isAbsolute() || !f.exists()) {
			try {
				this.srcUrl = new URL(resolveURL(src));
			} catch (MalformedURLException e) {
				throw new DocumentInvalidSrcException(src);
			}
		} else {
			this.sourceFile = f;
		}

		this.src = src;
	}

	/**
	 * True only for a VFile backed by one of the three HTTP or URL providers; a plain File always
	 * counts as not a URL.
	 */
	private boolean isURL(File f) {
		if (f instanceof VFile) {
			FileObject fo = ((VFile) f).getFileObject();
			return fo instanceof HttpFileObject || fo instanceof UrlFileObject || fo instanceof Http4FileObject;
		}
		return false;
	}

	private static void checkOutboundUrlPolicy(String src) {
		String scheme = UriParser.extractScheme(src);
		if (scheme == null) {
			return;
		}

		String checkTarget = src;
		if (scheme.equalsIgnoreCase("http4") || scheme.equalsIgnoreCase("http5")) {
			checkTarget = "http" + src.substring(scheme.length());
		} else if (scheme.equalsIgnoreCase("http4s") || scheme.equalsIgnoreCase("http5s")) {
			checkTarget = "https" + src.substring(scheme.length());
		}

		try {
			OutboundUrlAllowList.check(checkTarget);
		} catch (OutboundUrlNotAllowedException e) {
			throw new DocumentSrcOutboundUrlBlockedException();
		}
	}

	/**
	 * Matches by lowercased file-name extension and needs sourceFile to be set, which doAfterBody
	 * checks first.
	 */
	private boolean isPPT() {
		String filename = this.sourceFile.getName().toLowerCase();
		return filename.endsWith(".ppt") || filename.endsWith(".pps");
	}

	public String getSrc() {
		return this.src;
	}

	/**
	 * Unlike setSrc, this never falls back to a URL: the trimmed value must be an existing
	 * absolute file and must pass the sandbox read check.
	 */
	public void setSrcfile(String file) {
		if (file == null || file.trim().length() == 0) {
			throw new DocumentInvalidSrcException(file);
		}

		file = file.trim();
		checkOutboundUrlPolicy(file);

		File f = VFSFileFactory.getFileObject(file);
		if (!f.isAbsolute() || !f.exists()) {
			throw new DocumentInvalidSrcException(file);
		}

		SandboxFileGuard.check("read", f);
		this.sourceFile = f;
		this.srcfile = file;
	}

	public String getSrcfile() {
		return this.srcfile;
	}

	public void setMimetype(String mimeType) {
		// Needs at least one slash, so "pdf" is rejected and "application/pdf" is accepted and
		// trimmed.
		if (mimeType == null || mimeType.trim().length() == 0 || mimeType.indexOf("/") == -1) {
			throw new DocumentInvalidMimeTypeException(mimeType);
		}
		this.mimetype = mimeType.trim();
	}

	public String getMimetype() {
		return this.mimetype;
	}

	public String getProxyHost() {
		return this.proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return this.proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return this.proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return this.proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getAuthUser() {
		return this.authUser;
	}

	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	public String getAuthPassword() {
		return this.authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	
	public boolean isLocalUrl() {
		return this.localUrl;
	}

	public void setLocalUrl(boolean localUrl) {
		this.localUrl = localUrl;
	}

	/**
	 * Only the first call creates the queue, so sections queued by earlier calls, such as one per
	 * slide, are not thrown away.
	 */
	public synchronized void setHaveSectionTag() {
		if (!this.bHaveSectionTag) {
			this.bHaveSectionTag = true;
			this.setSectionQueue(new ArrayList());
		}
	}

	public synchronized boolean isHaveSectionTag() {
		return this.bHaveSectionTag;
	}

	/**
	 * Computed once and cached until cleanup. With localUrl it uses the base template path as a
	 * file URL; a DummyHttpServletRequest gives the translated path as a file URL; otherwise it
	 * uses the full request URL.
	 */
	public URL getBaseURL() throws MalformedURLException {
		if (this.baseurl == null) {
			if (this.localUrl) {
				// pass the document path as a url to the
				// pdf reader
				String basePath = Utils.getBaseTemplatePath(this.pageContext);
				this.baseurl = new File(basePath).toURL();
				return this.baseurl;
			}
			if (this.request instanceof DummyHttpServletRequest) {
				String url = this.request.getPathTranslated();
				this.baseurl = new File(url).toURL();
			} else {
				String url = HttpUtils.getRequestURL(this.request).toString();
				this.baseurl = new URL(url);
			}
		}
		return this.baseurl;
	}

	public String getCharset() {
		return this.charset;
	}

	public void setSectionQueue(List sections) {
		this.docSections = sections;
	}

	public List getSectionQueue() {
		return this.docSections;
	}

	public DocumentProperties getDocumentProperties() {
		return this.docProperties;
	}

	public PageNoCallbackHandler getPageNoCallbackHandler() {
		return this.pageNoCallbackHandler;
	}

	public DocumentMargin getMargin() {
		return this.margin;
	}

	public Exporter getExporter() {
		return this.exporter;
	}

	/**
	 * If the base URL cannot be built, baseUrlStr stays null and is still handed to ResolvePage.
	 * The context URL is the base plus the request context path, and when the resolver returns
	 * null the original src is used unchanged.
	 */
	private String resolveURL(String src) {
		ResolvePage rp = new ResolvePage();
		String baseUrlStr = null;
		try {
			baseUrlStr = this.getBaseURL().toString();
		} catch (MalformedURLException e) {
		}
		String parentUrl = rp.prepareUrl(baseUrlStr);
		String actualBaseUrl = rp.baseUrl(baseUrlStr);
		String contextUrl = actualBaseUrl + this.request.getContextPath();
		String resolvedUrl = rp.resolveUrl(src, parentUrl, contextUrl);
		return (resolvedUrl == null) ? src : resolvedUrl;
	}

	public int doStartTag() throws DocumentTagException {
		onTagStart();

		// The feature check runs before any other work, including the office export path.
		FeatureRouter.getInstance().allowFeature(EFRConstants.pdf_generation, this.tagNameFromClass(), null);

		// export file using open office if srcfile is a valid office doc
		if (this.srcfile != null && this.isOfficeDoc(this.srcfile) && this.isOpenOfficeAvailable()) {
			// The whole office export happens here, and SKIP_BODY means doAfterBody never runs for
			// this tag.
			this.exportWithOpenOffice();
			return SKIP_BODY;
		} else if (this.srcfile != null && this.isOOOnlyOfficeDoc(this.srcfile)) {
			throw new OpenOfficeNotFoundException(this.getFileType(this.srcfile));
		}

		// A request whose User-Agent is exactly "contype" only receives the content type for the
		// format, and the page is aborted without rendering.
		String conttype = this.request.getHeader("User-Agent");
		if ((conttype != null) && conttype.equalsIgnoreCase("contype")) {
			if (this.format == DocumentService.PDF_FORMAT) {
				this.response.setContentType("application/pdf");
			} else {
				this.response.setContentType("application/x-shockwave-flash");
			}
			throw new AbortException();
		}
		boolean bHasDocParent = false;
		Tag parentTag;
		// Walks every ancestor, and any document, section or item tag above this one is an error
		// that names that ancestor's class.
		for (parentTag = this.getParent(); parentTag != null; parentTag = parentTag.getParent()) {
			if ((parentTag instanceof DocumentSectionTag) || (parentTag instanceof DocumentTag)
					|| (parentTag instanceof DocumentItemTag)) {
				bHasDocParent = true;
				break;
			}
		}
		if (bHasDocParent) {
			throw new DocumentInvalidParentTagException(parentTag.getClass().getName());
		}

		// The equality check only applies when an owner password was given; with only userpassword
		// "a", the owner password also becomes "a".
		if (this.ownerpassword != null) {
			if (this.ownerpassword.equals(this.userpassword)) {
				throw new DocumentInvalidPasswordException();
			}
		} else {
			this.ownerpassword = this.userpassword;
		}

		// Because the owner password was just copied from the user password, a user password alone
		// without encryption also fails here.
		if (this.encryption.equalsIgnoreCase("none")
				&& (this.userpassword != null || this.ownerpassword != null || this.permissions != null)) {
			throw new DocumentMissingEncryptionAttribute();
		}

		// Saved so doEndTag can restore it after rendering.
		this.http_agent = System.getProperty("http.agent");

		if (this.filename != null && !isOverwrite() && fileExists(this.filename)) {
			throw new DocumentFileExistsException(this.filename);
		}

		// Falls back to the runtime's default charset when the request does not declare one; the
		// charset is used only when rendering body content.
		this.charset = this.request.getCharacterEncoding();
		if (this.charset == null) {
			this.charset = RuntimeServiceImpl.getDefaultCharset();
		}

		// One DocumentScope is kept in the hidden scope under "CFDOCUMENT" and reused if it
		// already exists; the page-number handler is built around it.
		DocumentScope docScope = (DocumentScope) fContext.hiddenScope.get("CFDOCUMENT");
		if (docScope == null) {
			docScope = new DocumentScope();
			this.fContext.hiddenScope.put("CFDOCUMENT", docScope);
		}
		this.pageNoCallbackHandler = new DefaultPageNoCallbackHandler(docScope);
		this.exporter = new DocumentExporter();

		try {
			// setupDocument must create docProperties before the document can be fetched from it;
			// application errors pass through unchanged and everything else is wrapped.
			setupDocument();
			this.document = this.docProperties.getDocument();
			this.docProperties.setBookmarkEnabled(this.bookmark);
			this.docProperties.setPrintAllFrames(this.printAllFrames);
			this.docProperties.setBackgroundVisible(this.backgroundvisible);
			this.docProperties.setScale(this.scale);
			this.docProperties.setScaleToFit(this.scaleToFit);
		} catch (ApplicationException ae) {
			throw ae;
		} catch (Exception e) {
			throw new DocumentTagException(e);
		}

		// Runs after document setup, so a proxy that cannot be reached fails only once the
		// attributes are known to be valid.
		this.initURLConnectionSettings();
		// Buffered evaluation collects the body in bodyContent for doAfterBody.
		return EVAL_BODY_BUFFERED;
	}

	/**
	 * When a proxy host is set, a socket is opened and closed at once to fail fast with
	 * ProxyConnectionException. All connection attributes, nulls included, are then copied into
	 * the settings that every DocumentProcessor receives.
	 */
	private void initURLConnectionSettings() {
		if (this.proxyHost != null) {
			try {
				Socket sock = new Socket(this.proxyHost, this.proxyPort);
				sock.close();
			} catch (IOException e) {
				throw new ProxyConnectionException(this.proxyHost, this.proxyPort, e);
			}
		}

		this.urlConnSettings = new URLConnectionSettings();
		this.urlConnSettings.setProxyHost(this.proxyHost);
		this.urlConnSettings.setProxyPort(this.proxyPort);
		this.urlConnSettings.setProxyUser(this.proxyUser);
		this.urlConnSettings.setProxyPassword(this.proxyPassword);
		this.urlConnSettings.setAuthUserName(this.authUser);
		this.urlConnSettings.setAuthPassword(this.authPassword);
		this.urlConnSettings.setUserAgent(this.userAgent);
	}

	public URLConnectionSettings getURLConnectionSettings() {
		return this.urlConnSettings;
	}

	/**
	 * Deletes depth-first and stops at the first entry that cannot be deleted, returning false and
	 * leaving the rest in place; a file that is not a directory is simply deleted.
	 */
	private boolean deleteDirectory(File dir) {
		if (dir.isDirectory()) {
			String[] filelist = dir.list();
			boolean success = true;
			for (int i = 0; i < filelist.length; i++) {
				File tmpfile = VFSFileFactory.getFileObject(dir.getAbsolutePath(), filelist[i]);
				if (tmpfile.isDirectory()) {
					success = deleteDirectory(tmpfile);
				} else {
					success = tmpfile.delete();
				}
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Runs the deletion inside doPrivileged when a security manager is present and ignores the
	 * result.
	 */
	private void _deleteDirectory(final File htmldir) {
		if (System.getSecurityManager() == null) {
			deleteDirectory(htmldir);
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					deleteDirectory(htmldir);
					return null;
				}
			});
		}
	}

	private void cleanupTempOutputDir() {
		_deleteDirectory(this.htmlDir);
	}

	/**
	 * The folder name is the base name plus a random number from 1 to 1000000, for example "deck"
	 * plus 4821 gives "deck4821", and a new number is drawn while that folder exists.
	 */
	private void createTempOutputDir(String name) {
		File tempDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), TEMP_FOLDER);
		Random r = null;
		if (!initialized) {
			documentService = ServiceFactory.getDocumentService();
			CFFileServlet.cleanupTempCache(tempDir, documentService.getPresentationExpiryTime());
			r = new Random();
			initialized = true;
		}
		String htmlfolder = "";
		do {
			if (r == null) {
				r = new Random();
			}
			htmlfolder = name + (r.nextInt(1000000) + 1);
			this.htmlDir = new File(tempDir, htmlfolder);
		} while (this.htmlDir.exists());
		this.htmlDir.mkdirs();
	}

	private boolean fileExists(final String filename) {
		// The output file name goes through the same outbound URL policy as the sources.
		checkOutboundUrlPolicy(filename);

		// Without a security manager the check runs directly; otherwise it runs inside
		// doPrivileged and the Boolean is unwrapped.
		if (System.getSecurityManager() == null) {
			return VFSFileFactory.getFileObject(filename).exists();
		} else {
			Boolean bExists = (Boolean) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return VFSFileFactory.getFileObject(filename).exists();
				}
			});
			return bExists.booleanValue();
		}
	}

	/**
	 * Fetches the watermark from the document service, inside doPrivileged when a security manager
	 * is present; null is returned as it is for setupDocument to reject.
	 */
	private Image getWaterMarkImage() {
		if (System.getSecurityManager() == null) {
			return ServiceFactory.getDocumentService().getWmimage();
		} else {
			Image bExists = (Image) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return ServiceFactory.getDocumentService().getWmimage();
				}
			});
			return bExists;
		}
	}

	/**
	 * Runs slide conversion inside doPrivileged when a security manager is present.
	 */
	private void _createSections() {
		if (System.getSecurityManager() == null) {
			createSections();
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					createSections();
					return null;
				}
			});
		}
	}
	
	/**
	 * Converts the presentation into one HTML string per slide and fails with EmptyPPTException
	 * when there are none. bPPTProcessed tells doAfterBody to delete the temp folder afterwards.
	 */
	public void createSections() {
		String[] contents = convertPowerPoint();
		BufferedWriter htmlout = null;
		if (contents.length == 0) {
			throw new EmptyPPTException(this.sourceFile.getName());
		}
		this.bPPTProcessed = true;
		// Page size and margins are set to the slide size once, before any slide is rendered.
		adjustDocumentDimension();
		// Each slide gets its own section properties and file; three slides produce
		// slidetemp_0.html to slidetemp_2.html. sourceFile is pointed at the file so
		// _processContent renders it into a queued section.
		for (int i = 0; i < contents.length; i++) {
			this.docSectionProps = this.docProperties.createDocumentSection(this.margin, this.name, 0);
			String temphtml = this.htmlDir + File.separator + "slidetemp_" + i + ".html";
			try {
				htmlout = new BufferedWriter(new FileWriter(temphtml));
				htmlout.write(contents[i]);
			} catch (Exception e) {
				throw new DocumentTagException(e);
			} finally {
				try {
					if (htmlout != null) {
						htmlout.close();
					}
				} catch (Exception e) {

				}
			}
			this.sourceFile = VFSFileFactory.getFileObject(temphtml);
			this.setHaveSectionTag();
			try {
				_processContent();
			} catch (DocumentProcessor.TimeOutException te) {
				throw new DocumentProcessTimeOutException(te.getTimeout());
			} catch (DocumentProcessor.RenderException ex) {
				throw new DocumentRenderException(ex.getMessage());
			} catch (DocumentProcessor.AuthenticationFailedException ex) {
				throw new AuthenticationFailedException(ex.getURL());
			} catch (ApplicationException ae) {
				throw ae;
			} catch (Throwable e) {
				throw new DocumentTagException(e);
			}
		}
		// Clearing both fields makes doAfterBody find no content and take the section-queue branch
		// for the slides.
		this.sourceFile = null;
		this.content = null;
	}

	public int doAfterBody() throws DocumentTagException {
		// A presentation source replaces the body; otherwise the trimmed body is taken and
		// cleared, and without a body the inherited mobileContent is used.
		if ((this.sourceFile != null) && isPPT()) {
			if ((this.htmlDir != null) && System.getSecurityManager() != null) {
				AccessController.checkPermission(new FilePermission(this.htmlDir.getAbsolutePath(), "write"));
			}
			_createSections();
		} else if (this.bodyContent != null) {
			this.content = this.bodyContent.getString().trim();
			this.bodyContent.clearBody();
		} else {
			this.content = this.mobileContent;
		}
		boolean hasContent = (this.content != null) && (this.content.length() > 0);

		// A nested form tag is only supported when the document is built from sections.
		if ((!isHaveSectionTag()) && this.childPDFFormTag) {
			throw new PDFFormException(RB.getString(PDFFormException.class, "cfpdfform.NoDocumentSectionWithPDFForm"));
		}
		try {
			// Encryption must be applied to the properties before anything renders into them.
			setupEncrytion();
		} catch (ApplicationException ae) {
			throw ae;
		} catch (Exception e) {
			throw new DocumentTagException(e);
		}
		try {
			// Under a standard license the shared permit serializes rendering; the flag prevents a
			// second acquire by the same instance.
			if (ServiceFactory.getLicenseService().isStandard()) {
				if (!this.bSingleThreadInUse) {
					taskwaiter.acquire();
					this.bSingleThreadInUse = true;
				}
			}

			// Whole-document mode needs body content, a source URL or a source file, and fails
			// with EmptyBodyException otherwise.
			if ((!isHaveSectionTag()) && !this.childPDFFormTag) {
				if ((!hasContent) && (this.srcUrl == null) && (this.sourceFile == null)) {
					throw new EmptyBodyException();
				}
				try {
					_processContent();
				} catch (DocumentProcessor.TimeOutException te) {
					throw new DocumentProcessTimeOutException(te.getTimeout());
				} catch (DocumentProcessor.RenderException ex) {
					throw new DocumentRenderException(ex.getMessage());
				} catch (DocumentProcessor.AuthenticationFailedException ex) {
					throw new AuthenticationFailedException(ex.getURL());
				} catch (ApplicationException ae) {
					throw ae;
				} catch (Throwable e) {
					// A header or footer size error arrives only as the cause of another
					// throwable, so it is unwrapped into DocumentInvalidHeaderFooterSizeException.
					Throwable cause = e.getCause();
					if ((cause != null) && (cause instanceof HeaderFooterDecoration.InvalidHeaderFooterSizeException)) {
						HeaderFooterDecoration.InvalidHeaderFooterSizeException hfEx = (HeaderFooterDecoration.InvalidHeaderFooterSizeException) cause;
						throw new DocumentInvalidHeaderFooterSizeException(hfEx.getType(), hfEx.getSize());
					}
					throw new DocumentTagException(e);
				}
			}
			// process document queue if there are sections
			else if (this.docSections != null && !this.docSections.isEmpty()) {
				try {
					// The first pass sums the page counts of all sections, plus the form pages
					// when a form tag is nested, so the document knows its total before any
					// section prints.
					int totalPageNumber = 0;
					Iterator it = this.docSections.iterator();
					while (it.hasNext()) {
						DocumentSection section = (DocumentSection) it.next();
						totalPageNumber += section.getSectiontotalpagecount();
					}
					if (this.childPDFFormTag) {
						totalPageNumber += ServiceFactory.getPDFService().getNumPagesInPDFForm(
								this.getPdfCFDocumentProcessor());
					}

					this.document.setTotalPageCount(totalPageNumber);

					// The second pass prints in queue order; each section is released and removed
					// even when printing fails, so cleanup cannot release it a second time.
					it = this.docSections.iterator();
					while (it.hasNext()) {
						DocumentSection section = (DocumentSection) it.next();
						try {
							printSection(section);
						} finally {
							section.releaseStormBase();
							it.remove();
						}
					}
					// Closing the document finishes the output into byteOut for doEndTag.
					_closeDocument();
				} catch (ApplicationException ae) {
					throw ae;
				} catch (Throwable e) {
					throw new DocumentTagException(e);
				}
			}
		} finally {
			// Releases the permit and deletes the slide folder whether rendering succeeded or not.
			if (this.bSingleThreadInUse) {
				taskwaiter.release();
				this.bSingleThreadInUse = false;
			}
			if (this.bPPTProcessed) {
				cleanupTempOutputDir();
			}
		}

		return SKIP_BODY;
	}

	private void _closeDocument() {
		if (System.getSecurityManager() == null) {
			closeDocument();
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					closeDocument();
					return null;
				}
			});
		}
	}

	private void closeDocument() {
		this.document.close();
	}

	/**
	 * The caller's AccessControlContext is captured before entering the privileged block and
	 * handed to the processor. PrivilegedActionException is unwrapped so the callers' catch
	 * clauses for timeout, render and authentication errors still match.
	 */
	private void _processContent() throws Exception {
		final AccessControlContext callerContext = AccessController.getContext();
		if (System.getSecurityManager() == null) {
			processContent(callerContext);
		} else {
			try {
				AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						processContent(callerContext);
						return null;
					}
				});
			} catch (PrivilegedActionException e) {
				throw e.getException();
			}
		}
	}

	/**
	 * A PrivilegedAction cannot throw checked exceptions, so on the security-manager path failures
	 * are wrapped in DocumentTagException; without a security manager they propagate as they are.
	 */
	private void printSection(final DocumentSection section) throws Exception {
		if (System.getSecurityManager() == null) {
			section.print();
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {
						section.print();
					} catch (Exception e) {
						throw new DocumentTagException(e);
					}
					return null;
				}
			});
		}
	}

	public void setHeaderContentProvider(HeaderFooterContentProvider header) {
		this.header = header;
	}

	public void setFooterContentProvider(HeaderFooterContentProvider footer) {
		this.footer = footer;
	}

	public HeaderFooterContentProvider getHeaderProvider() {
		return this.header;
	}

	public HeaderFooterContentProvider getFooterProvider() {
		return this.footer;
	}

	/**
	 * A new processor is created for each call and given the properties, handlers, headers,
	 * footers and the shared section queue.
	 */
	private void processContent(final AccessControlContext callerContext) throws Exception {
		DocumentProcessor dr = new DocumentProcessor(this.urlConnSettings, callerContext);

		if (ServiceFactory.getRuntimeService().timeoutRequests()) {
			// The timeout limit is given in seconds and converted to milliseconds, so 60 becomes
			// 60000.
			long requestTimeOut = ServiceFactory.getRuntimeService().getRequestTimeoutLimit() * 1000L;
			dr.setRequestTimeOut(requestTimeOut);
		}

		if (this.docSectionProps != null) {
			dr.setDocSectionProps(this.docSectionProps);
		}

		dr.setDocumentProperties(this.docProperties);
		dr.setPageNoCallbackHandler(this.pageNoCallbackHandler);
		dr.setExporter(this.exporter);
		dr.setHeaderContentProvider(this.header);
		dr.setFooterContentProvider(this.footer);
		URL baseUrl;
		try {
			baseUrl = getBaseURL();
		} catch (Exception e) {
			throw new DocumentTagException(e);
		}
		// Source priority is non-empty body content first, then the source URL, then the source
		// file.
		if ((this.content != null) && (this.content.length() > 0)) {
			dr.processContent(this.content, baseUrl, this.charset, this.docSections);
		} else if (this.srcUrl != null) {
			dr.processContent(this.srcUrl, null, this.mimetype, baseUrl, this.docSections);
		} else {
			dr.processContent(this.sourceFile, null, this.mimetype, baseUrl, this.docSections);
		}
	}

	public int doEndTag() throws DocumentTagException {
		runGcIfRequired();

		OutputStream os = null;

		// Restores the value saved in doStartTag, with a null saved value written back as an empty
		// string.
		if (this.http_agent == null) {
			System.setProperty("http.agent", "");
		} else {
			System.setProperty("http.agent", this.http_agent);
		}

		// byteOut is null when nothing was rendered into memory, in which case only onTagEnd runs.
		if (this.byteOut != null) {
			// With a filename the bytes are written to the file, and when name is also set they
			// are stored in the page variable as well.
			if (this.filename != null) {
				try {
					os = getFileOutputStream(this.filename);
					createDoc(os, this.byteOut);
				} catch (Throwable e) {
					throw new DocumentTagException(e);
				} finally {
					if (os != null) {
						close(os);
					}
				}

				if (this.name != null) {
					this.pageContext.setAttribute(this.name, this.byteOut.toByteArray());
				}
			} else {
				try {
					if (this.name == null) {
						// Streaming sends no-cache headers, unwraps include wrappers to reach the
						// real response, discards page output buffered so far and turns off
						// flushing, so the response body holds only the PDF.
						HttpServletResponse res = (HttpServletResponse) (this.pageContext.getResponse());
						res.setHeader("Expires", "0");
						res.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
						res.setHeader("Pragma", "public");

						// unwrap included responses to reach the underlying servlet response
						ServletResponse out = res;
						while (out instanceof JspWriterIncludeResponse) {
							out = ((JspWriterIncludeResponse) out).getResponse();
						}

						// clear all the output from the cfm up to this point so it
						// does not affect the content length
						if (this.out instanceof CFOutput) {
							((CFOutput) this.out).clearAll();
						}
						if (this.pageContext instanceof NeoPageContext) {
							((NeoPageContext) this.pageContext).setFlushOutput(false);
						}

						if (this.saveAsName != null) {
							res.setHeader("Content-disposition", "inline; filename=" + this.saveAsName);
						}
						if (this.format == DocumentService.PDF_FORMAT) {
							out.setContentType("application/pdf");
						} else if (this.format == DocumentService.FLASHPAPER_FORMAT) {
							out.setContentType("application/x-shockwave-flash");
						}
						os = out.getOutputStream();

						// After the PDF is written, the tag ends and AbortException stops the rest
						// of the page.
						createDoc(os, this.byteOut);
						os.flush();
						onTagEnd();
						throw new AbortException();
					} else {
						// With a name and no filename the bytes only go into the page variable.
						this.pageContext.setAttribute(this.name, this.byteOut.toByteArray());
					}
				} catch (IOException e) {
				}
			}
		}

		onTagEnd();

		return EVAL_PAGE;
	}

	/**
	 * The presentation service returns an array holding the height, the width and then the
	 * per-slide HTML strings, in that order; the temp folder must exist before the call.
	 */
	private String[] convertPowerPoint() {
		String basename = ServiceFactory.getPresentationService().getBaseName(this.sourceFile);
		createTempOutputDir(basename);
		Object[] ary = ServiceFactory.getPresentationService().getPageContents(this.sourceFile, this.htmlDir);
		this.pptheight = ((Integer) ary[0]).intValue();
		this.pptwidth = ((Integer) ary[1]).intValue();
		return (String[]) ary[2];
	}

	private OutputStream getFileOutputStream(String filename) throws FileNotFoundException {
		return VFSFileFactory.getOutputStream(filename);
	}

	/**
	 * Runs only when the coldfusion.forcegc property is exactly "true", on a separate thread, and
	 * only when the total heap is over 200 MB (209715200 bytes).
	 */
	private void runGcIfRequired() {
		String rungc = System.getProperty("coldfusion.forcegc", "false");
		if (rungc.equals("true")) {
			new Thread(new Runnable() {
				public void run() {
					Runtime runtime = Runtime.getRuntime();
					if (runtime.totalMemory() > 200 * 1024 * 1024) {
						runtime.gc();
					}
				}
			}).start();
		}
	}

	/**
	 * With a nested form the PDF is merged first and the merged length replaces the buffer size.
	 * The content length is set only when streaming to the response, that is when there is no
	 * filename. byteOut is always closed afterwards.
	 */
	private void createDoc(OutputStream os, ByteArrayOutputStream result) throws IOException {
		try {

			int size = result.size();

			byte[] mergedPDF = null;
			if (this.childPDFFormTag) {
				mergedPDF = ServiceFactory.getPDFService().mergePDF(result.toByteArray(),
						this.getPdfCFDocumentProcessor(), this.encryption, this.ownerpassword, this.userpassword,
						this.pdfPermissions);
				size = mergedPDF.length;
			}

			if (this.filename == null) {
				this.response.setContentLength(size);
			}

			if (this.childPDFFormTag) {
				os.write(mergedPDF);
			} else {
				result.writeTo(os);
			}
		} finally {
			close(this.byteOut);
		}
	}

	/**
	 * A failure to close is only logged as a warning.
	 */
	private void close(OutputStream os) {
		try {
			if (os != null) {
				os.close();
			}
		} catch (Throwable e) {
			warning(e.getMessage());
		}
	}

	private void setupDocument() throws Exception {
		// Centimetre values are divided by 2.54 to become inches, so a 21 cm width becomes about
		// 8.27 in.
		boolean bInch = this.unit.equalsIgnoreCase("in");
		if (this.pagetype.equalsIgnoreCase("CUSTOM")) {
			// A custom page type needs both dimensions, and zero counts as missing.
			if ((this.pageheight == 0) || (this.pagewidth == 0)) {
				throw new DocumentMissingPageSizeException();
			}
			double height = bInch ? this.pageheight : (this.pageheight / 2.54);
			double width = bInch ? this.pagewidth : (this.pagewidth / 2.54);
			this.pagelayout.setPageheight(height);
			this.pagelayout.setPagewidth(width);
		}
		if (this.margintop != -1) {
			this.margin.setTop((bInch ? this.margintop : (this.margintop / 2.54)));
		}
		if (this.marginbottom != -1) {
			this.margin.setBottom((bInch ? this.marginbottom : (this.marginbottom / 2.54)));
		}
		if (this.marginleft != -1) {
			this.margin.setLeft((bInch ? this.marginleft : (this.marginleft / 2.54)));
		}
		if (this.marginright != -1) {
			this.margin.setRight((bInch ? this.marginright : (this.marginright / 2.54)));
		}
		this.pagelayout.setMargin(this.margin);

		try {
			this.byteOut = new ByteArrayOutputStream();
			if (this.format == DocumentService.PDF_FORMAT) {
				this.docProperties = new PdfDocumentProperties(this.pagelayout, this.byteOut);

				Properties awtFontMapper = ServiceFactory.getDocumentService().getAwtFontMapper();
				Properties backupFontMapper = ServiceFactory.getDocumentService().getAwtFontMapperBak();

				DocumentFontMapper fontMapper;
				// The fontembed value picks one of three font mapper modes, with "selective"
				// checked before the boolean conversion.
				if (this.fontembed.equalsIgnoreCase("selective")) {
					fontMapper = new DocumentFontMapper(2, awtFontMapper,
							backupFontMapper);
				} else {
					boolean embed = Cast._boolean(this.fontembed);
					if (embed) {
						fontMapper = new DocumentFontMapper(0, awtFontMapper,
								backupFontMapper);
					} else {
						fontMapper = new DocumentFontMapper(1, awtFontMapper,
								backupFontMapper);
					}
				}
				((PdfDocumentProperties) this.docProperties).setFontMapper(fontMapper);
			}

			LicenseService licenseService = ServiceFactory.getLicenseService();
			// A developer license requires a watermark image and fails when the service has none.
			if (licenseService.isDeveloper()) {
				Image waterMarkImage = getWaterMarkImage();
				if (waterMarkImage == null) {
					throw new DocumentInvalidWaterMarkFileException();
				}
				this.docProperties.setWatermarkImage(waterMarkImage);
			}
		} catch (DocumentMargin.InvalidMarginException e) {
			throw new DocumentInvalidMarginSizeException(e);
		} catch (DocumentPageLayout.MissingPageSizeException dme) {
			throw new DocumentMissingPageSizeException();
		}
	}

	/**
	 * Only for standard page types: the left and right margins are zeroed. When there is no header
	 * or footer the page becomes the slide size in points with two of its margins zeroed, and the
	 * document page size is set to the same rectangle. A custom page type keeps the user's layout.
	 */
	private void adjustDocumentDimension() {
		if (!this.pagetype.equalsIgnoreCase("CUSTOM")) {
			this.margin.setLeft(0);
			this.margin.setRight(0);
			if (this.header == null && this.footer == null) {
				this.docProperties.getStormPageFormat().setPageSize(new PointUnit(this.pptwidth),
						new PointUnit(this.pptheight));
				this.docProperties.getStormPageFormat().setMargin(new PointUnit(0.0), 1);
				this.docProperties.getStormPageFormat().setMargin(new PointUnit(0.0), 3);

				Rectangle rect = new Rectangle(this.pptwidth, this.pptheight);
				this.docProperties.getDocument().setPageSize(rect);
			}
		}
	}

	/**
	 * Matches the suffix case-sensitively, so "report.DOCX" is not treated as an office file.
	 */
	public boolean isOfficeDoc(String filename) {

		String[] extensions = { ".doc", ".ppt", ".xls", ".docx", ".pptx", ".xlsx", ".rtf", ".txt" };

		for (String e : extensions) {
			if (filename.endsWith(e)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Extensions that can only be rendered through the converter; unlike isOfficeDoc it leaves out
	 * ".ppt" and ".txt" and includes ".pptx".
	 */
	public boolean isOOOnlyOfficeDoc(String filename) {
		String[] extensions = { ".doc", ".xls", ".docx", ".xlsx", ".rtf", ".pptx" }; // if open office is not
																						// installed
		for (String e : extensions) {
			if (filename.endsWith(e)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the exported PDF at filename into a fresh byteOut so the same delivery code as
	 * rendered documents can use it.
	 */
	private void getByteOut() {
		BufferedInputStream bis = null;
		InputStream fis = null;
		try {
			fis = VFSFileFactory.getInputStream(new File(this.filename));
			bis = new BufferedInputStream(fis);
			this.byteOut = new ByteArrayOutputStream();
			byte[] buffer = new byte[bis.available()];
			bis.read(buffer);
			this.byteOut.write(buffer);
		} catch (Exception e) {
		} finally {
			// Close the streams
			try {
				if (this.byteOut != null) {
					this.byteOut.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {

			}
		}
	}

	private void setOOPDFExportProperties(OpenOfficeUNOHelper oooh) {
		// The open password is passed whenever it is not null.
		if (this.openPassword != null) {
			oooh.setOpenPassword(this.openPassword);
		}
		// PDF/A only sets the PDF version and skips every other option, including forms,
		// encryption and permissions.
		if (this.pdfa) {
			oooh.setPdfVersion(1);
		} else {
			oooh.setExportFormFields(this.formfields);
			oooh.setTaggedPDF(this.tagged);

			// An unknown forms type throws InvalidFormsTypeException.
			if (this.formsType.equalsIgnoreCase("FDF")) {
				oooh.setFormsType(0L);
			} else if (this.formsType.equalsIgnoreCase("PDF")) {
				oooh.setFormsType(1L);
			} else if (this.formsType.equalsIgnoreCase("HTML")) {
				oooh.setFormsType(2L);
			} else if (this.formsType.equalsIgnoreCase("XML")) {
				oooh.setFormsType(3L);
			} else {
				throw new InvalidFormsTypeException(this.formsType);
			}

			if (this.userpassword != null) {
				oooh.setEncryptFile(true);
				oooh.setDocumentOpenPassword(this.userpassword);
			}

			boolean bPermissions = false;
			// Permissions are applied only when a permissions password is given.
			if (this.permissionsPassword != null) {
				oooh.setRestrictPermissions(true);
				oooh.setPermissionPassword(this.permissionsPassword);
				bPermissions = true;
			}
			if (bPermissions && this.permissions != null) {
				int printing = 0;
				int changes = 0;
				Boolean enablecopyingofcontent = false;
				Boolean enableaccessibility = false;

				// Later tokens override earlier ones in the same group, so
				// "AllowPrinting,AllowDegradedPrinting" leaves printing at the degraded value.
				// Unknown tokens are ignored, and the setters run on every pass, so the final
				// values are what the helper keeps.
				String[] permArr = permissions.split(",");
				for (int i = 0; i < permArr.length; i++) {
					String perm = permArr[i].trim();
					if (perm.equalsIgnoreCase("AllowPrinting")) {
						printing = 2;
					} else if (perm.equalsIgnoreCase("AllowModifyContents")) {
						changes = 4;
					} else if (perm.equalsIgnoreCase("AllowCopy")) {
						enablecopyingofcontent = true;
					} else if (perm.equalsIgnoreCase("AllowModifyAnnotations")) {
						changes = 3;
					} else if (perm.equalsIgnoreCase("AllowFillIn")) {
						changes = 2;
					} else if (perm.equalsIgnoreCase("AllowAssembly")) {
						changes = 1;
					} else if (perm.equalsIgnoreCase("AllowScreenReaders")) {
						enableaccessibility = true;
					} else if (perm.equalsIgnoreCase("AllowDegradedPrinting")) {
						printing = 1;
					}
					oooh.setPrinting(printing);
					oooh.setChanges(changes);
					oooh.setEnableCopyingOfContent(enablecopyingofcontent);
					oooh.setEnableTextAccessForAccessibilityTools(enableaccessibility);
				}
			}
		}
	}

	/**
	 * Uses the Swing file chooser's type description; if that throws, it falls back to the text
	 * after the last dot, so "a/b.docx" gives "docx".
	 */
	private String getFileType(String filename) {
		String extension = "";
		try {
			JFileChooser fc = new JFileChooser();
			extension = fc.getTypeDescription(new File(filename));
		} catch (Exception e) {
			extension = filename.substring(filename.lastIndexOf('.') + 1, filename.length());
		}
		return extension;
	}

	private boolean isOpenOfficeAvailable() {
		return OpenOfficeUNOHelper.isOOAvailable();
	}

	/**
	 * Only PDF is supported, and the "contype" probe and the overwrite check are repeated here
	 * because this path returns before the rest of doStartTag runs.
	 */
	private void exportWithOpenOffice() {
		if (this.format != DocumentService.PDF_FORMAT) {
			// doesn't support FlashPaper.. Throw error
			String filetype = getFileType(this.srcfile);
			throw new FlashPaperNotSupportedException(filetype);
		}
		boolean deleteTemp = false;
		String conttype = this.request.getHeader("User-Agent");
		if (conttype != null && conttype.equalsIgnoreCase("contype")) {
			this.response.setContentType("application/pdf");
			throw new AbortException();
		}
		if (this.filename != null && !isOverwrite() && fileExists(this.filename)) {
			throw new DocumentFileExistsException(this.filename);
		}
		// Without a filename the PDF goes to a temp file with a random suffix from 1 to 1000000;
		// it is read back, deleted and put in the variable or streamed to the client.
		if (this.filename == null) {
			// use a temp directory
			deleteTemp = true;
			Random r = new Random();
			this.filename = ServiceFactory.getRuntimeService().getTempCacheDirectory() + "/documentTag_"
					+ (r.nextInt(1000000) + 1) + ".pdf";
		}
		// Export options are set on the helper before doExport converts the source file to the
		// output path.
		OpenOfficeUNOHelper oooh = new OpenOfficeUNOHelper(this.srcfile, this.filename);
		oooh.setIsPDF(true);
		setOOPDFExportProperties(oooh);
		oooh.doExport();
		// A missing output file after the export means the conversion failed, reported as
		// CouldNotCreatePDFException.
		if (this.filename != null && new File(this.filename).exists()) {

			// With a name the bytes go into the page variable, and a temp file is deleted and
			// filename cleared so doEndTag does not treat it as a file output. With a given
			// filename and no name, the exported file is the whole result.
			if (this.name != null) {
				this.getByteOut();
				this.pageContext.setAttribute(this.name, this.byteOut.toByteArray());
				if (deleteTemp) {
					new File(this.filename).delete();
					this.filename = null;
				}
			} else if (deleteTemp) {
				// write to output and delete the file
				OutputStream os = null;
				// The bytes are loaded before the temp file is deleted, then streamed with the
				// same headers and output clearing as doEndTag before the page is aborted.
				this.getByteOut();
				new File(this.filename).delete();
				this.filename = null;

				HttpServletResponse res = (HttpServletResponse) (this.pageContext.getResponse());
				res.setHeader("Expires", "0");
				res.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");

				res.setHeader("Pragma", "public");

				ServletResponse out = res;
				while (out instanceof JspWriterIncludeResponse) {
					out = ((JspWriterIncludeResponse) out).getResponse();
				}

				// clear all the output from the cfm up to this point so it
				// does not affect the content length
				if (this.out instanceof CFOutput) {
					((CFOutput) this.out).clearAll();
				}
				if (this.pageContext instanceof NeoPageContext) {
					((NeoPageContext) this.pageContext).setFlushOutput(false);
				}

				if (this.saveAsName != null) {
					res.setHeader("Content-disposition", "inline; filename=" + this.saveAsName);
				}

				out.setContentType("application/pdf");
				try {
					os = out.getOutputStream();
					createDoc(os, this.byteOut);
					os.flush();
				} catch (Exception e) {
				}
				onTagEnd();
				throw new AbortException();
			}
		} else {
			// Could not generate the PDF
			throw new CouldNotCreatePDFException(this.srcfile);
		}
	}

	@Override
	public void release() {
		// cleanup runs before the parent's release so the sections are freed while the fields are
		// still set.
		cleanup();
		super.release();
	}

	private void cleanup() {

		// Any sections still queued, for example after a failed print, are released before the
		// queue is dropped.
		if (this.docSections != null && this.docSections.size() != 0) {
			for (int i = 0; i < this.docSections.size(); i++) {
				DocumentSection section = (DocumentSection) this.docSections.get(i);
				section.releaseStormBase();
			}
			this.docSections = null;
		}

		// Each attribute goes back to its declared default, except format, which becomes
		// PDF_FORMAT, and htmlDir, which is only forgotten and not deleted.
		this.sourceFile = null;
		this.mimetype = null;
		this.proxyHost = null;
		this.proxyPort = 80;
		this.proxyUser = null;
		this.proxyPassword = null;
		this.authUser = null;
		this.authPassword = null;

		this.filename = null;
		this.overwrite = false;
		this.name = null;
		this.format = DocumentService.PDF_FORMAT;
		this.baseurl = null;
		this.charset = null;
		this.pagetype = "LETTER";
		this.pagewidth = 0;
		this.pageheight = 0;
		this.orientation = "portrait";
		this.margintop = -1;
		this.marginbottom = -1;
		this.marginleft = -1;
		this.marginright = -1;
		this.unit = "in";
		this.content = null;
		this.byteOut = null;
		this.document = null;
		this.bHaveSectionTag = false;
		this.docSections = null;
		this.backgroundvisible = true;
		this.fontembed = "yes";
		this.encryption = "none";
		this.ownerpassword = null;
		this.userpassword = null;
		this.permissions = null;
		this.bSingleThreadInUse = false;
		this.src = null;
		this.srcUrl = null;
		this.srcfile = null;
		this.bookmark = false;
		this.printAllFrames = false;
		this.saveAsName = null;
		this.footer = null;
		this.header = null;
		this.childPDFFormTag = false;
		this.pdfCFDocumentProcessor = null;
		this.pdfFormPageCount = 0;
		this.pageNoCallbackHandler = null;
		this.tagged = false;
		this.pdfa = false;
		this.formfields = true;
		this.formsType = "FDF";
		this.permissionsPassword = null;
		this.openPassword = "";
		this.localUrl = false;
		this.userAgent = null;
		this.scaleToFit = false;
		this.htmlDir=null;
	}

	/**
	 * Resets the state after every use of the tag, including runs that end with an exception.
	 */
	public void doFinally() {
		cleanup();
	}

	public boolean hasChildPDFFormTag() {
		return this.childPDFFormTag;
	}

	public void setChildPDFFormTag(boolean childPDFFormTag) {
		this.childPDFFormTag = childPDFFormTag;
	}

	/**
	 * Created lazily from the current document, so it needs the document from doStartTag to exist.
	 */
	public Object getPdfCFDocumentProcessor() {
		if (this.pdfCFDocumentProcessor == null) {
			this.pdfCFDocumentProcessor = ServiceFactory.getPDFService().getPDFFormCFDocProcessor(this.document);
		}
		return this.pdfCFDocumentProcessor;
	}

	public int getPdfFormPageCount() {
		return this.pdfFormPageCount;
	}

	public void setPdfFormPageCount(int pdfFormPageCount) {
		this.pdfFormPageCount = pdfFormPageCount;
	}

	/**
	 * Skipped when a form tag is nested, because createDoc passes the encryption settings to the
	 * merge instead. A disallowed permission becomes DocumentNotAllowedEncryptionPermission.
	 */
	private void setupEncrytion() throws Exception {
		if (!this.childPDFFormTag && (this.format == DocumentService.PDF_FORMAT)
				&& (!this.encryption.equalsIgnoreCase("none"))) {

			final PdfDocumentProperties pdfDocProperties = (PdfDocumentProperties) this.docProperties;

			pdfDocProperties.setPdfPermission(pdfPermissions);
			pdfDocProperties.setUserPassword(this.userpassword);
			pdfDocProperties.setOwnerPassword(this.ownerpassword);

			try {
				pdfDocProperties.setEncryption(this.encryption);
			} catch (InvalidEncryptionPermission invalidEncryptionPermission) {
				throw new DocumentNotAllowedEncryptionPermission();
			}
		}
	}

	/**
	 * Thrown by initURLConnectionSettings when the proxy socket cannot be opened, carrying the
	 * host, the port and the cause.
	 */
	public static class ProxyConnectionException extends ApplicationException {

		private static final long serialVersionUID = 1L;

		public String host;
		public int port;

		public ProxyConnectionException(String host, int port, Throwable e) {
			super(e);
			this.host = host;
			this.port = port;
		}

	}

	/**
	 * Thrown by doStartTag when the owner and user passwords are equal.
	 */
	public static class DocumentInvalidPasswordException extends ApplicationException {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Carries the rejected page type from setPagetype.
	 */
	public static class DocumentInvalidPageTypeException extends ApplicationException {

		private static final long serialVersionUID = 1L;

		public String pagetype;

		public DocumentInvalidPageTypeException(String pagetype) {
			this.pagetype = pagetype;
		}
	}

	/**
	 * Thrown when whole-document mode has no body content, no source URL and no source file.
	 */
	public static class EmptyBodyException extends ApplicationException {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Carries the forms type that setOOPDFExportProperties could not map.
	 */
	public static class InvalidFormsTypeException extends ApplicationException {

		private static final long serialVersionUID = 1L;

		public String formstype;

		public InvalidFormsTypeException(String formstype) {
			this.formstype = formstype;
		}
	}

	/**
	 * Carries the name of the presentation that produced no slides.
	 */
	public static class EmptyPPTException extends ApplicationException {

		private static final long serialVersionUID = 1L;

		public String filename;

		public EmptyPPTException(String filename) {
			this.filename = filename;
		}
	}

	/**
	 * Carries the file-type description from getFileType when a converter-only file is given and
	 * the converter is not available.
	 */
	public static class OpenOfficeNotFoundException extends ApplicationException {

		private static final long serialVersionUID = 1L;

		public String format;

		public OpenOfficeNotFoundException(String format) {
			this.format = format;
		}
	}

	/**
	 * Carries the source file whose export produced no output file.
	 */
	public static class CouldNotCreatePDFException extends ApplicationException {

		private static final long serialVersionUID = 1L;
		public String srcfile;

		public CouldNotCreatePDFException(String srcFile) {
			this.srcfile = srcFile;
		}
	}

	/**
	 * Thrown by exportWithOpenOffice when the format is not PDF, carrying the source's file-type
	 * description.
	 */
	public static class FlashPaperNotSupportedException extends ApplicationException {

		private static final long serialVersionUID = 1L;
		public String format;

		public FlashPaperNotSupportedException(String format) {
			this.format = format;
		}
	}
}
