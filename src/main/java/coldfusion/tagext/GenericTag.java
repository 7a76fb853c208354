package coldfusion.tagext;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.NeoPageContext;

import java.security.AccessController;
import java.security.Permission;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of the CFML tag handlers: the request, response, writer and request context of the page
 * the tag runs in, and the permission check of sandboxed pages.
 */
public abstract class GenericTag extends BodyTagSupport {
   protected HttpServletRequest request;
   protected HttpServletResponse response;
   protected JspWriter out;
   protected FusionContext fContext;
   /** The body as the mobile renderer gave it; null when the body comes from bodyContent. */
   protected String mobileContent;

   public void setPageContext(PageContext pc) {
      super.setPageContext(pc);
      request = (HttpServletRequest) pc.getRequest();
      response = (HttpServletResponse) pc.getResponse();
      out = pc.getOut();
      // Outside a NeoPageContext, the request context comes from FusionContext.getCurrent.
      fContext = pc instanceof NeoPageContext ? ((NeoPageContext) pc).getFusionContext() : FusionContext.getCurrent();
   }

   /** The permission a sandboxed page needs for this tag; null: none. */
   protected Permission getPermission() {
      return null;
   }

   /** Checks the tag's permission when a security manager runs. */
   protected void onTagStart() {
      Permission p = getPermission();
      // Without a security manager the permission is never checked, even when getPermission
      // returns one.
      if (p != null && System.getSecurityManager() != null) {
         AccessController.checkPermission(p);
      }
   }

   /**
    * Hook for subclasses; it does nothing here.
    */
   protected void onTagEnd() {
   }

   /** The CFML name of the tag: DocumentSectionTag gives cfdocumentsection. */
   protected String tagNameFromClass() {
      String name = getClass().getSimpleName();
      // Only a trailing "Tag" is removed; any other class name is lowercased whole with "cf" in
      // front.
      return "cf" + (name.endsWith("Tag") ? name.substring(0, name.length() - 3) : name).toLowerCase();
   }

   protected void warning(String message) {
      CFLogs.SERVER_LOG.warn(tagNameFromClass() + ": " + message);
   }
}
