package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.RuntimeWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * The page context of a CFML request, over its FusionContext: page-scope attributes of its own,
 * request attributes from the request. There is no JSP writer, session or forwarding here.
 */
public class NeoPageContext extends PageContext {
   private final FusionContext fusionContext;
   private final Map<String, Object> page = new HashMap<>();

   public NeoPageContext(FusionContext fusionContext) {
      this.fusionContext = fusionContext;
   }

   public FusionContext getFusionContext() {
      return fusionContext;
   }

   public void initialize(Servlet s, ServletRequest req, ServletResponse res, String errorPage, boolean session, int buffer, boolean flush) {
      fusionContext.setServletObjects(s, req, res);
   }

   public void release() {
      page.clear();
   }

   public HttpSession getSession() {
      ServletRequest r = getRequest();
      return r instanceof HttpServletRequest ? ((HttpServletRequest) r).getSession(false) : null;
   }

   public Object getPage() {
      return null;
   }

   public ServletRequest getRequest() {
      return fusionContext.getRequest();
   }

   public ServletResponse getResponse() {
      return fusionContext.getResponse();
   }

   public Exception getException() {
      return null;
   }

   public ServletConfig getServletConfig() {
      return null;
   }

   public ServletContext getServletContext() {
      return fusionContext.getServletContext();
   }

   public void forward(String path) {
      throw new UnsupportedOperationException("forward");
   }

   public void include(String path) {
      throw new UnsupportedOperationException("include");
   }

   public void include(String path, boolean flush) {
      throw new UnsupportedOperationException("include");
   }

   public void handlePageException(Exception e) {
      throw new RuntimeWrapper(e);
   }

   public void handlePageException(Throwable t) {
      throw new RuntimeWrapper(t);
   }

   public void setAttribute(String name, Object value) {
      page.put(name, value);
   }

   public void setAttribute(String name, Object value, int scope) {
      if (scope == REQUEST_SCOPE && getRequest() != null) {
         getRequest().setAttribute(name, value);
      } else if (scope == APPLICATION_SCOPE && getServletContext() != null) {
         getServletContext().setAttribute(name, value);
      } else {
         page.put(name, value);
      }
   }

   public Object getAttribute(String name) {
      return page.get(name);
   }

   public Object getAttribute(String name, int scope) {
      if (scope == REQUEST_SCOPE) {
         return getRequest() == null ? null : getRequest().getAttribute(name);
      }
      if (scope == APPLICATION_SCOPE) {
         return getServletContext() == null ? null : getServletContext().getAttribute(name);
      }
      return scope == PAGE_SCOPE ? page.get(name) : null;
   }

   public Object findAttribute(String name) {
      for (int scope : new int[] {PAGE_SCOPE, REQUEST_SCOPE, APPLICATION_SCOPE}) {
         Object v = getAttribute(name, scope);
         if (v != null) {
            return v;
         }
      }
      return null;
   }

   public void removeAttribute(String name) {
      page.remove(name);
   }

   public void removeAttribute(String name, int scope) {
      if (scope == PAGE_SCOPE) {
         page.remove(name);
      } else if (scope == REQUEST_SCOPE && getRequest() != null) {
         getRequest().removeAttribute(name);
      }
   }

   public int getAttributesScope(String name) {
      for (int scope : new int[] {PAGE_SCOPE, REQUEST_SCOPE, APPLICATION_SCOPE}) {
         if (getAttribute(name, scope) != null) {
            return scope;
         }
      }
      return 0;
   }

   public Enumeration<String> getAttributeNamesInScope(int scope) {
      return scope == PAGE_SCOPE ? Collections.enumeration(page.keySet()) : Collections.emptyEnumeration();
   }

   public JspWriter getOut() {
      return null;
   }

   @SuppressWarnings("deprecation")
   public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() {
      return null;
   }

   @SuppressWarnings("deprecation")
   public javax.servlet.jsp.el.VariableResolver getVariableResolver() {
      return null;
   }

   public ELContext getELContext() {
      return null;
   }
}
