/*
 * Holds one CFML request's page context and links itself to its FusionContext when it is
 * constructed. initialize binds the page, request and response, and release unbinds them.
 * Page-scope attributes live in a private map and request-scope ones go to the servlet request, so
 * request-scope calls do nothing or give null or 0 while no request is bound. Output goes through
 * a writer stack: getOut lazily makes a CFOutput with no target, pushBody stacks a buffered body
 * on top, and popBody restores the writer beneath it. Expression-language access, forwarding,
 * includes and page-exception handling throw UnsupportedOperationException.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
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
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The page context of a CFML request: the running page, the request and response, the page's
 * attributes and the request's {@link FusionContext}. Forwarding, includes and the JSP writer
 * belong to the page engine and are not offered here.
 */
public class NeoPageContext extends PageContext {
   private final FusionContext fusionContext;
   private final Map<String, Object> attributes = new HashMap<>();
   private Servlet page;
   private ServletRequest request;
   private ServletResponse response;
   private JspWriter out;
   /**
    * Writers saved by pushBody, innermost on top; popBody takes them back in reverse order.
    */
   private final Deque<JspWriter> outs = new ArrayDeque<>();
   private boolean flushOutput = true;
   private LocalScope activeFunctionLocalScope;

   public NeoPageContext(FusionContext fusionContext) {
      this.fusionContext = fusionContext;
      // Registering itself on the FusionContext lets code that holds only that context reach this
      // page context; it happens in the constructor, so the link exists before initialize.
      fusionContext.pageContext = this;
   }

   public FusionContext getFusionContext() {
      return fusionContext;
   }

   /**
    * Only the page, request and response are stored; the error page, session, buffer size and
    * auto-flush arguments are not kept.
    */
   public void initialize(Servlet page, ServletRequest request, ServletResponse response, String errorPageURL,
         boolean needsSession, int bufferSize, boolean autoFlush) {
      this.page = page;
      this.request = request;
      this.response = response;
   }

   /**
    * Clears the page attributes and drops the request objects, but leaves the writer stack and the
    * FusionContext link as they are.
    */
   public void release() {
      attributes.clear();
      page = null;
      request = null;
      response = null;
   }

   public Object getPage() {
      return page;
   }

   public ServletRequest getRequest() {
      return request;
   }

   public ServletResponse getResponse() {
      return response;
   }

   public HttpSession getSession() {
      // getSession(false) never creates a session, so a non-HTTP request or a request without a
      // session gives null.
      return request instanceof HttpServletRequest ? ((HttpServletRequest) request).getSession(false) : null;
   }

   public Exception getException() {
      // Reads the JSP exception attribute from the request scope, so it is null while no request
      // is bound.
      return (Exception) getAttribute(EXCEPTION, REQUEST_SCOPE);
   }

   public ServletConfig getServletConfig() {
      return page == null ? null : page.getServletConfig();
   }

   public ServletContext getServletContext() {
      // Prefers the servlet context from the page's config, falls back to the request's when there
      // is none, and gives null when neither exists.
      ServletContext sc = page == null || page.getServletConfig() == null ? null : page.getServletConfig().getServletContext();
      return sc != null || request == null ? sc : request.getServletContext();
   }

   public void setAttribute(String name, Object value) {
      attributes.put(name, value);
   }

   public void setAttribute(String name, Object value, int scope) {
      if (scope == PAGE_SCOPE) {
         attributes.put(name, value);
      } else if (scope == REQUEST_SCOPE && request != null) {
         request.setAttribute(name, value);
      }
   }

   public Object getAttribute(String name) {
      return attributes.get(name);
   }

   public Object getAttribute(String name, int scope) {
      if (scope == PAGE_SCOPE) {
         return attributes.get(name);
      }
      // Scopes other than page and request give null here.
      return scope == REQUEST_SCOPE && request != null ? request.getAttribute(name) : null;
   }

   public Object findAttribute(String name) {
      Object value = attributes.get(name);
      // A page attribute hides a request attribute of the same name; a page attribute stored as
      // null falls through to the request.
      return value != null || request == null ? value : request.getAttribute(name);
   }

   public void removeAttribute(String name) {
      // Without a scope, the name is removed from both the page map and the request.
      attributes.remove(name);
      if (request != null) {
         request.removeAttribute(name);
      }
   }

   public void removeAttribute(String name, int scope) {
      if (scope == PAGE_SCOPE) {
         attributes.remove(name);
      } else if (scope == REQUEST_SCOPE && request != null) {
         request.removeAttribute(name);
      }
   }

   public int getAttributesScope(String name) {
      // containsKey makes a page attribute stored as null still report PAGE_SCOPE; 0 means the
      // name was found in neither scope.
      if (attributes.containsKey(name)) {
         return PAGE_SCOPE;
      }
      return request != null && request.getAttribute(name) != null ? REQUEST_SCOPE : 0;
   }

   public Enumeration<String> getAttributeNamesInScope(int scope) {
      if (scope == REQUEST_SCOPE && request != null) {
         return request.getAttributeNames();
      }
      // Any scope other than page or a bound request gives an empty enumeration.
      return Collections.enumeration(scope == PAGE_SCOPE ? attributes.keySet() : Collections.<String>emptySet());
   }

   /** The current writer: the innermost tag body being buffered, else the page's output. */
   public JspWriter getOut() {
      if (out == null) {
         // The default writer is a CFOutput with no target, so its flush only empties the buffer
         // and sends nothing.
         out = new CFOutput(null);
      }
      return out;
   }

   public BodyContent pushBody() {
      // For example, with the page output P current, pushBody saves P and makes body B1 current; a
      // second push saves B1 for B2; two popBody calls then give back B1, then P.
      outs.push(getOut());
      // The new body takes the saved writer as its enclosing writer but writes only into its own
      // buffer.
      BodyContent body = new BodyContentImpl(out);
      out = body;
      return body;
   }

   public JspWriter popBody() {
      // Popping with an empty stack sets out to null, so getOut then makes a fresh CFOutput, and
      // this context no longer holds whatever the previous writer buffered.
      out = outs.isEmpty() ? null : outs.pop();
      return getOut();
   }

   /** Whether the page's output is sent at the end of the request (false after a tag sent its own). */
   public void setFlushOutput(boolean flushOutput) {
      this.flushOutput = flushOutput;
   }

   /** The local scope of the running user-defined function; null outside one. */
   public LocalScope getActiveFunctionLocalScope() {
      return activeFunctionLocalScope;
   }

   @SuppressWarnings("deprecation")
   public javax.servlet.jsp.el.ExpressionEvaluator getExpressionEvaluator() {
      throw new UnsupportedOperationException("getExpressionEvaluator");
   }

   @SuppressWarnings("deprecation")
   public javax.servlet.jsp.el.VariableResolver getVariableResolver() {
      throw new UnsupportedOperationException("getVariableResolver");
   }

   public ELContext getELContext() {
      throw new UnsupportedOperationException("getELContext");
   }

   public void forward(String relativeUrlPath) {
      throw new UnsupportedOperationException("forward");
   }

   public void include(String relativeUrlPath) {
      throw new UnsupportedOperationException("include");
   }

   public void include(String relativeUrlPath, boolean flush) {
      throw new UnsupportedOperationException("include");
   }

   public void handlePageException(Exception e) {
      throw new UnsupportedOperationException("handlePageException", e);
   }

   public void handlePageException(Throwable t) {
      throw new UnsupportedOperationException("handlePageException", t);
   }
}
