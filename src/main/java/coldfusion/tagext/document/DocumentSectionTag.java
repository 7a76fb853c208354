/*
 * Implements a section of a generated document: it takes its content from its buffered body or
 * from a src/srcfile location and renders it through a DocumentProcessor into the parent
 * DocumentTag's output. Attribute setters validate src and srcfile immediately, checking URLs
 * against the outbound allow list. They resolve src to either a local file or a URL. doStartTag
 * must run before doAfterBody: it creates the section properties (margins, name, page shift,
 * scale-to-fit) from the parent's document properties. Header and footer providers set by child
 * item tags take precedence over the document's own. Rendering runs in a privileged block when a
 * security manager is installed.
 */
package coldfusion.tagext.document;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.document.AuthenticationFailedException;
import coldfusion.document.DocumentInvalidHeaderFooterSizeException;
import coldfusion.document.DocumentInvalidMimeTypeException;
import coldfusion.document.DocumentInvalidSrcException;
import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentProcessTimeOutException;
import coldfusion.document.DocumentProcessor;
import coldfusion.document.DocumentRenderException;
import coldfusion.document.DocumentSrcOutboundUrlBlockedException;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.core.URLConnectionSettings;
import coldfusion.runtime.ApplicationException;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.security.OutboundUrlNotAllowedException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.lang.DocumentTagException;
import coldfusion.tagext.net.ResolvePage;
import coldfusion.vfs.SandboxFileGuard;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import com.icesoft.util.PageDecorator.HeaderFooterDecoration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.http.HttpUtils;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.http.HttpFileObject;
import org.apache.commons.vfs2.provider.http4.Http4FileObject;
import org.apache.commons.vfs2.provider.url.UrlFileObject;

public class DocumentSectionTag extends ChildTag implements BodyTag {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Assigned by setAncestor; every other method assumes it is the enclosing DocumentTag.
	 */
	private DocumentTag	docParentTag = null;
	/**
	 * -1.0 marks a margin as unset, and doStartTag falls back to the document's margin only when
	 * all four are unset.
	 */
	private double                                         margintop = -1.0;
	private double                                         marginbottom = -1.0;
	private double                                         marginleft = -1.0;
	private double                                         marginright = -1.0;
	private String                                         content = null;
        /**
         * After setSrc or setSrcfile exactly one of sourceFile and srcUrl is set; src and srcfile
         * keep the trimmed attribute text.
         */
        private String                                         src;
        private File                                           sourceFile;
	private URL                                            srcUrl;
	
	private String                                         srcfile;
	private String                                         mimetype;
	private String                                         name;
	private DocumentSectionProperties                      docSectionProps;
	private String                                         authUser;
	private String                                         authPassword;
	private String                                         userAgent;
	/**
	 * Three-state flag: -1 means unset (inherit from the document), 1 means true, 0 means false.
	 */
	private int                                            scaleToFit = -1;
	
    /**
     * Null unless a child item tag supplied a section-specific header or footer.
     */
    private HeaderFooterContentProvider header;
    private HeaderFooterContentProvider footer;

    public DocumentSectionTag()
    {
        super(DocumentTag.class);
    }

    public double getMargintop() {
        return margintop;
    }
    public void setMargintop(double m) {
        this.margintop = m;
    }
    public double getMarginbottom() {
        return marginbottom;
    }
    public void setMarginbottom(double m) {
        this.marginbottom = m;
    }
    public double getMarginleft() {
        return marginleft;
    }
    public void setMarginleft(double m) {
        this.marginleft = m;
    }
    public double getMarginright() {
        return marginright;
    }
    public void setMarginright(double m) {
        this.marginright = m;
    }

    public void setSrc(String src) {
	if ( src == null || src.trim().length() == 0 ) {
		throw new DocumentInvalidSrcException(src);
	}
	src = src.trim();
	checkOutboundUrlPolicy(src);

	File f = VFSFileFactory.getFileObject(src);

	// An existing absolute local path becomes sourceFile. A URL-backed VFS object, a relative
	// path, or a path that does not exist is resolved into srcUrl against the current page and
	// context.
	if (isURL(f) || !f.isAbsolute() || !f.exists()) {
    		// try to construct a valid url
    		try {
    			srcUrl = new URL(resolveURL(src));    			
    		}
    		catch(MalformedURLException murle) {
    			// A resolved string that java.net.URL cannot parse is reported as an invalid src
    			// using the trimmed input.
    			throw new DocumentInvalidSrcException(src);
    		}
	} else {
    		sourceFile = f;
	}

	this.src = src;
    }
    
    public String getSrc() {
	return src;
    }

    /**
     * Unlike src, srcfile has no URL fallback: the path must be absolute and exist, and it must
     * pass the sandbox read check.
     */
    public void setSrcfile(String file) {
	if (file == null || file.trim().length() == 0) {
		throw new DocumentInvalidSrcException("");
	}
	file = file.trim();
	checkOutboundUrlPolicy(file);

	this.srcfile = file;
	File f = VFSFileFactory.getFileObject(file);
	
	if (f.isAbsolute() && f.exists()) {
    		SandboxFileGuard.check("read", f);
    		this.sourceFile = f;
	} else {
    		throw new DocumentInvalidSrcException(file);
	}
    }
    
    public String getSrcfile() {
		return srcfile;
	}

	private static void checkOutboundUrlPolicy(String src) {
	    // The http4/http5 VFS schemes are checked as their plain http/https equivalents.
	    String scheme = UriParser.extractScheme(src);
	    // A string with no scheme is treated as a local path and skips the allow-list check.
	    if (scheme == null) {
	        return; // local file path, not URL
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
	        // The allow-list failure is rethrown as a document-specific exception.
	        throw new DocumentSrcOutboundUrlBlockedException();
	    }
	}

	/**
	 * True only for VFile instances backed by HTTP, Http4 or generic URL file objects; plain
	 * java.io.File instances return false.
	 */
	private boolean isURL(File f) {
        if (f instanceof VFile) {
            FileObject fo = ((VFile) f).getFileObject();
            if (fo instanceof HttpFileObject ||
                    fo instanceof UrlFileObject ||
                    fo instanceof Http4FileObject) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value must contain a slash: "text/html" is accepted and "html" throws.
     */
    public void setMimetype(String mimeType) {
    	if (mimeType == null || mimeType.trim().length() == 0 || 
	mimeType.indexOf("/") == -1) {
    		throw new DocumentInvalidMimeTypeException(mimeType);
    	}
	this.mimetype = mimeType;
    }
    
    public String getMimetype() {
    	return mimetype;
    }

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
     * @return Returns the authUser.
     */
    public String getAuthUser() {
        return authUser;
    }
    /**
     * @param authUser The authUser to set.
     */
    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }
    /**
     * @return Returns the authPassword.
     */
    public String getAuthPassword() {
        return authPassword;
    }
    /**
     * @param authPassword The authPassword to set.
     */
    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }
    public String getUserAgent() {
        return userAgent;
    }
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
    public boolean isScaleToFit()
	{
		// An unset flag (-1) reports false here, even though doStartTag then uses the document's
		// setting.
		return scaleToFit == 1; 
	}
	public void setScaleToFit(boolean scaleToFit)
	{
		this.scaleToFit = scaleToFit?1:0;
	}
    /**
     * Resolve src against Parent as well as context.
     * 
     * @param src
     * @return the resolved url, or src if it could not be resolved
     */
	private String resolveURL(String src) {

		// Resolve url against parent page as well, as the default
		// BaseUrl is base + context. Base + Context does not have any idea
		// of
		// current root.
		ResolvePage rp = new ResolvePage();
		// If getBaseURL throws MalformedURLException, baseUrlStr stays null and resolution
		// proceeds with that.
		String baseUrlStr = null;
		try {
			baseUrlStr = getBaseURL();
		} catch (MalformedURLException e) {
		}
		String parentUrl = rp.prepareUrl(baseUrlStr);
		String actualBaseUrl = rp.baseUrl(baseUrlStr);
		// The context URL is the scheme/host base from ResolvePage with the request's context path
		// appended.
		String contextUrl = actualBaseUrl + request.getContextPath();

        String resolvedUrl = rp.resolveUrl(src, parentUrl, contextUrl);
        // Falls back to the raw src when ResolvePage cannot resolve it.
        return resolvedUrl == null ? src : resolvedUrl;
	}

	/**
	 * For a DummyHttpServletRequest, the page's translated path is turned into a file URL through
	 * VFS; otherwise the full request URL is rebuilt from the request.
	 */
	private String getBaseURL()
        throws MalformedURLException
    {
        if (request instanceof DummyHttpServletRequest)
        {
            String url = ((DummyHttpServletRequest) request)
                    .getPathTranslated();
            return VFSFileFactory.getFileObject(url).toURL().toString();
        }
        else
        {
            return HttpUtils.getRequestURL(request).toString();
        }
    }

    /**
     * Overriden so we can typecast
     */
    protected void setAncestor(Tag t)
    {
        // The cast assumes the ancestor supplied by ChildTag is a DocumentTag, matching the class
        // passed to super in the constructor.
        docParentTag = (DocumentTag)t;
    }


    /**
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() 
        throws DocumentTagException
    {
        onTagStart();
        // Tells the document that it contains at least one section.
        docParentTag.setHaveSectionTag();

        DocumentProperties docProps = docParentTag.getDocumentProperties();

        Tag parentTag = getParent();
        // Walking upward, reaching the DocumentTag first ends the check. Meeting another
        // DocumentSectionTag before that means sections are nested, which throws.
        for ( ;parentTag != null; parentTag = parentTag.getParent())
        {
            if (parentTag instanceof DocumentTag)
            {
                break;
            }
            else if (parentTag instanceof DocumentSectionTag)
            {
                throw new NestedDocumentSectionTagExeption();
            }
        }

        // Pages already taken by a PDF form are passed to the first section only and then reset to
        // 0. For example, a count of 3 shifts this section by 3 and later sections by 0.
        int shiftPageCount = 0;
        if (docParentTag.hasChildPDFFormTag())
        {
            if (docParentTag.getPdfFormPageCount() != 0)
            {
                shiftPageCount = docParentTag.getPdfFormPageCount();
                docParentTag.setPdfFormPageCount(0);
            }
        }

        DocumentMargin margin;
        // When all four margins are unset, the document's margin object is reused as is.
        if (marginleft == -1.0 && marginright == -1.0 && 
        		margintop == -1.0 && marginbottom == -1.0)
        {
            margin = docParentTag.getMargin();
        }
        else // one or more of the margin attrs was set
        {
            margin = new DocumentMargin();
            // Any unit other than "in" is treated as centimeters and divided by 2.54, so margintop
            // 2.54 becomes 1.0 inch. Sides left unset keep DocumentMargin's defaults.
            boolean bInch = docParentTag.getUnit().equalsIgnoreCase("in");

            if (margintop != -1.0)
                margin.setTop(bInch?margintop:margintop/2.54);
            if (marginbottom != -1.0)
                margin.setBottom(bInch?marginbottom:marginbottom/2.54);
            if (marginleft != -1.0)
                margin.setLeft(bInch?marginleft:marginleft/2.54);
            if (marginright != -1.0)
                margin.setRight(bInch?marginright:marginright/2.54);

        }

		docSectionProps = docProps.createDocumentSection(margin, name,
				shiftPageCount);

		if(name!=null)
			docSectionProps.setSectionName(name);

		// An explicit section value overrides the document's scale-to-fit; otherwise the
		// document's value is copied.
		if (scaleToFit != -1)
			docSectionProps.setScaleToFit(scaleToFit == 1);
		else
			docSectionProps.setScaleToFit(docParentTag.getScaleToFit());

        return BodyTag.EVAL_BODY_BUFFERED;
    }
    
    
    /**
     * @see javax.servlet.jsp.tagext.BodyTag#doAfterBody()
     */
    public int doAfterBody() 
        throws DocumentTagException
    {
        // The body is trimmed and then cleared, so only whitespace counts as no content.
        if (bodyContent != null)
        {
		content = bodyContent.getString().trim();
            bodyContent.clearBody();
        }
		else
			content = mobileContent;

		boolean hasContent = 
			(content != null) && (content.length() > 0);
		
		// Rendering is skipped only when there is no body text and neither srcUrl nor sourceFile
		// was set.
		boolean needProcess = hasContent || (srcUrl != null) || (sourceFile != null);
		if (!needProcess)
			return Tag.SKIP_BODY;

		try
		{
			_processContent();
		}
		catch(DocumentProcessor.TimeOutException te)
		{
			throw new DocumentProcessTimeOutException(te.getTimeout());
		}
		catch(DocumentProcessor.RenderException ex)
		{
			throw new DocumentRenderException(ex.getMessage());
		}
		catch(DocumentProcessor.AuthenticationFailedException ex)
		{
			throw new AuthenticationFailedException(ex.getURL());
		}
        catch(Throwable e)
        {
            // check if it's a HeaderFooterDecoration.InvalidHeaderFooterSizeException
			Throwable cause = e.getCause();
			
            // A header/footer size error from the renderer arrives as the cause of another
            // exception. It is unwrapped so the user sees its type and size.
            if (    (cause != null)
                 &&  (cause instanceof HeaderFooterDecoration.InvalidHeaderFooterSizeException))
			{
				HeaderFooterDecoration.InvalidHeaderFooterSizeException hfEx = 
					(HeaderFooterDecoration.InvalidHeaderFooterSizeException)cause;
					
				throw new DocumentInvalidHeaderFooterSizeException(
								hfEx.getType(), hfEx.getSize());
			}
						
			// Any other failure is wrapped as a generic document tag exception.
			throw new DocumentTagException(e);
        }

        return Tag.SKIP_BODY;
    }
    
    private void _processContent() 
        throws Exception
    {
        // The caller's access context is captured outside doPrivileged and passed to the
        // processor.
        final AccessControlContext callerContext = AccessController.getContext();
        
        if (System.getSecurityManager() == null)
        {
            processContent(callerContext);
        }
        else
        {
            try 
            {
                AccessController.doPrivileged(
                    new PrivilegedExceptionAction()
                    {
                        public Object run()
                            throws Exception 
                        {
                            processContent(callerContext);
                            return null;
                        }
                    });
            } 
            catch (PrivilegedActionException e) 
            {
                // Unwraps the checked exception thrown by processContent so doAfterBody's catch
                // clauses see the real type.
                throw e.getException();
            }
        }
    }

    /**
     * This is set only if there is a header specified in this DocumentSection;
     *  else the one from the enclosing Document is used.
     *
     * @param header
     */
    public void setHeaderContentProvider(HeaderFooterContentProvider header)
    {
        this.header = header;
    }

    /**
     * This is set only if there is a footer specified in this DocumentSection;
     *  else the one from the enclosing Document is used.
     *
     * @param footer
     */
    public void setFooterContentProvider(HeaderFooterContentProvider footer)
    {
        this.footer = footer;
    }

    private void processContent(final AccessControlContext callerContext)
        throws Exception
    {
		URLConnectionSettings urlConnectionSettings =
			getURLConnectionSettings();
			
		DocumentProcessor dr =
			new DocumentProcessor(urlConnectionSettings, callerContext);

		dr.setDocumentProperties(docParentTag.getDocumentProperties());
		dr.setDocSectionProps(docSectionProps);
		dr.setExporter(docParentTag.getExporter());
		// specific headerProvider and footerProvider have more priorities than reference to DocumentTag ones 
		HeaderFooterContentProvider headerProvider = (header == null) ? docParentTag.getHeaderProvider() : header;
		HeaderFooterContentProvider footerProvider = (footer == null) ? docParentTag.getFooterProvider() : footer;
        dr.setHeaderContentProvider(headerProvider);
        dr.setFooterContentProvider(footerProvider);
		dr.setPageNoCallbackHandler(docParentTag.getPageNoCallbackHandler());
		// The runtime's timeout limit is converted from seconds to milliseconds, e.g. 60 becomes
		// 60000.
		if (ServiceFactory.getRuntimeService().timeoutRequests()) {
			long requestTimeOut = (ServiceFactory.getRuntimeService().getRequestTimeoutLimit()) * 1000L;
			dr.setRequestTimeOut(requestTimeOut);
		}

        URL base = docParentTag.getBaseURL();
    	// Body text has priority over src, and srcUrl over sourceFile, so a section with both a
    	// body and a src renders only the body.
    	if(content != null && content.length() > 0)
        	dr.processContent(content, base, docParentTag.getCharset(), 
            		docParentTag.getSectionQueue());
	    else if (srcUrl != null)
        	dr.processContent(srcUrl, null, mimetype, base, docParentTag.getSectionQueue());
	    else
        	dr.processContent(sourceFile, null, mimetype, base, docParentTag.getSectionQueue());
    }

	private URLConnectionSettings getURLConnectionSettings() {

		// The document's settings are cloned before any change, so section-level credentials or
		// user agent never alter the shared parent object. authPassword is applied only when
		// authUser is set.
		URLConnectionSettings urlConnectionSettings =
			docParentTag.getURLConnectionSettings();
		if (authUser != null || userAgent != null) {
			urlConnectionSettings =
				(URLConnectionSettings) urlConnectionSettings.clone();
			if (authUser != null) {
				urlConnectionSettings.setAuthUserName(authUser);
				urlConnectionSettings.setAuthPassword(authPassword);
			}
			if (userAgent != null)
				urlConnectionSettings.setUserAgent(userAgent);
		}
		return urlConnectionSettings;
	}

    /**
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public int doEndTag()
        throws DocumentTagException
    {
        // Rendering already happened in doAfterBody, so the end tag only closes the tag and
        // continues the page.
        onTagEnd();
        return Tag.EVAL_PAGE;
    }



    /**
     * Restores every field to its unset state, including the -1 sentinels, so a pooled instance
     * does not carry over attributes or providers.
     */
    @Override
    public void release()
    {
        docParentTag = null;
        content = null;

        margintop = -1.0;
        marginbottom = -1.0;
        marginleft = -1.0;
        marginright = -1.0;

		src = null;
		sourceFile = null;
		srcUrl = null;
		srcfile = null;
        mimetype = null;
		name=null;
        docSectionProps = null;
    	authUser = null;
    	authPassword = null;
		userAgent = null;
        scaleToFit = -1;
        header = null;
        footer = null;

        super.release();
    }
    
    /**
     * Thrown by doStartTag when a section is found inside another section.
     */
    public static class NestedDocumentSectionTagExeption
    	extends ApplicationException
    { 
        private static final long serialVersionUID = 1L;
    }

}
