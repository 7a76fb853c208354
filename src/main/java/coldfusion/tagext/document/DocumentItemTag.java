/*
 * Implements a document item that is either a page break or a header/footer and must sit inside a
 * section or document tag. doStartTag finds the nearest DocumentSectionTag or DocumentTag
 * ancestor. For a page break it writes an HTML page-break marker and skips the body. For a header
 * or footer the body is buffered, and doEndTag wraps the function name from setFunctionName and
 * the attribute collection in a content provider. It hands that provider to the ancestor it found.
 * When evalAtPrint is false, page-number placeholders sit in the CFDOCUMENT hidden scope while the
 * body runs and are cleared at the end.
 */
package coldfusion.tagext.document;

import coldfusion.document.DocumentItemInvalidType;
import coldfusion.document.DocumentMissingParentTagException;
import coldfusion.document.DocumentScope;
import coldfusion.document.HeaderFooterContentProviderImpl;
import coldfusion.document.StaticHeaderFooterContentProvider;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.runtime.CFOutput;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.lang.DocumentTagException;

import java.util.Map;

import javax.servlet.jsp.tagext.Tag;

public class DocumentItemTag    extends     ChildTag
                                implements  FunctionGeneratorTag
{
    private static final long serialVersionUID = 1L;
    /**
     * Set by doStartTag to the nearest DocumentSectionTag or DocumentTag ancestor; doEndTag relies
     * on it to know where to deliver the content provider.
     */
    private Tag                 parentTag       = null;
    private String              type            = null;
    private String              funcName;
    private Map                 extraAttributes = null;
    /**
     * Chooses between a provider evaluated at print time and a static one, and controls whether
     * page-number placeholders are exposed to the body.
     */
    private boolean             evalAtPrint;


    public DocumentItemTag()
    {
        super(DocumentTag.class);
    }


    public String getType()
    {
        return type;
    }
    
    /**
     * Only "pagebreak", "header" and "footer" are accepted, compared case-insensitively, so
     * "Header" passes and "title" throws DocumentItemInvalidType.
     */
    public void setType(String type)
    {
        this.type = type;
        if ( ! (    type.equalsIgnoreCase("pagebreak")
                ||  type.equalsIgnoreCase("header")
                ||  type.equalsIgnoreCase("footer")))
        {
            throw new DocumentItemInvalidType(type);
        }
    }
    
    public void setAttributecollection(Map map)
    {
        this.extraAttributes = map;
    }

    
    /**
     * Whatever is stored here is replaced by the ancestor walk in doStartTag.
     */
    public void setAncestor(Tag t)
    {
        this.parentTag = t;
    }

    public void setEvalAtPrint(boolean evalAtPrint)
    {
        this.evalAtPrint = evalAtPrint;
    }
    
    
    public boolean getEvalAtPrint()
    {
        return evalAtPrint;
    }
    

    /**
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() 
        throws DocumentTagException
    {  
        onTagStart();
        
        boolean bHasDocParent = false;
        parentTag = getParent();
        // The first matching ancestor wins, so an item inside a section attaches to that section
        // rather than to the enclosing document.
        while (parentTag != null)
        {
            if (    (parentTag instanceof DocumentSectionTag)
                ||  (parentTag instanceof DocumentTag))
            {
                bHasDocParent = true;
                break;
            }

            parentTag = parentTag.getParent();
        }
        
        // The walk reached the top of the tag tree without finding a section or document ancestor.
        if (!bHasDocParent)
        {
            throw new DocumentMissingParentTagException();
        }
        
        if (type.equalsIgnoreCase("pagebreak"))
        {
            try
            {
                // When the writer is a CFOutput, cfoutput(true) is set before the page-break
                // markup is written and cfoutput(false) after it.
                if (out instanceof CFOutput)
                    ((CFOutput)out).cfoutput(true);
                out.write("\n<br><p STYLE=\"page-break-before: always\"></p>\n");
                if (out instanceof CFOutput)
                    ((CFOutput)out).cfoutput(false);
            }
            catch (Exception e)
            {
                throw new DocumentTagException(e);
            }
            
            // No content, so we return
            return Tag.SKIP_BODY;
        }
        
        // if we're not invoking the header/footer callback function now then
        //  we add the page number placeholders to the hiddenScope so any body content
        //  can access them in the header/footer
        if (! evalAtPrint)
        {
            // The CFDOCUMENT entry is cast to DocumentScope. The body then sees literal tokens
            // such as "{currentpagenumber}" in place of real numbers.
            DocumentScope docScope = 
                (DocumentScope)fContext.hiddenScope.get("CFDOCUMENT");
            docScope.put("CURRENTPAGENUMBER", "{currentpagenumber}");
            docScope.put("TOTALPAGECOUNT", "{totalpagecount}");
            docScope.put("CURRENTSECTIONPAGENUMBER", "{currentsectionpagenumber}");
            docScope.put("TOTALSECTIONPAGECOUNT", "{totalsectionpagecount}");
        }

        // The body is buffered rather than written, so header/footer markup does not reach the
        // page output directly.
        return javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED;
    }
    
    
    /**
     * @see javax.servlet.jsp.tagext.BodyTag#doAfterBody()
     */
    public int doAfterBody() 
        throws DocumentTagException
    {
        // A single pass over the body is enough; the header/footer content is produced through the
        // function name in doEndTag.
        return Tag.SKIP_BODY;
    }



    /**
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public int doEndTag()
        throws DocumentTagException
    {
        // Without a function name no provider is built and the ancestor keeps its current header
        // and footer.
        if (funcName != null)
        {
            // the content provider for the header/footer HTML
            HeaderFooterContentProvider contentProvider;

            // A HeaderFooterContentProviderImpl is built when evalAtPrint is true. Otherwise a
            // StaticHeaderFooterContentProvider is built, and any failure while building it is
            // wrapped in DocumentTagException.
            if (evalAtPrint)
            {
                contentProvider = new HeaderFooterContentProviderImpl(
                                        pageContext, funcName, extraAttributes);
            }
            else
            {
                try
                {
                    contentProvider = 
                        new StaticHeaderFooterContentProvider(
                                        pageContext, funcName, extraAttributes);
                }
                catch(Throwable th)
                {
                    throw new DocumentTagException(th);
                }
            }

            // pass the content provider to the enclosing section or document
            if (parentTag instanceof DocumentSectionTag)
            {
                // Any type other than "header" is routed to the footer setter.
                if (type.equalsIgnoreCase("header"))
                    ((DocumentSectionTag) parentTag).setHeaderContentProvider(contentProvider);
                else
                    ((DocumentSectionTag) parentTag).setFooterContentProvider(contentProvider);
            }
            else if (parentTag instanceof DocumentTag)
            {
                if (type.equalsIgnoreCase("header"))
                    ((DocumentTag) parentTag).setHeaderContentProvider(contentProvider);
                else
                    ((DocumentTag) parentTag).setFooterContentProvider(contentProvider);
            }
            else
            {
                throw new DocumentMissingParentTagException();
            }


            if (! evalAtPrint)
            {
                // now clear the hiddenScope so we don't pollute the
                //  main thread with the page number placeholders
                DocumentScope docScope =
                    (DocumentScope)fContext.hiddenScope.get("CFDOCUMENT");
                // clear() empties the whole CFDOCUMENT scope, not only the four placeholder keys
                // added in doStartTag.
                docScope.clear();
            }
        }
        
        onTagEnd();

        return Tag.EVAL_PAGE;
    }



    public void setFunctionName(String funcName) 
    {
        this.funcName = funcName;        
    }

    /**
     * Resets the attribute state so a pooled instance starts clean; parentTag is not reset here
     * because doStartTag recomputes it.
     */
    @Override
    public void release()
    {
        type = null;
        funcName = null;
        extraAttributes = null;
        evalAtPrint = false;
        
        super.release();
    }
    

}
