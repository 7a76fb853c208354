package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;

import java.io.File;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The context of the CFML request the current thread is running: its page context, application
 * and page, the scopes that script protection covers, what the request filters noticed, the
 * value being serialized, its servlet objects and whether it is a remote call or a scheduled event.
 */
public class FusionContext {
   /**
    * One context per thread. setCurrent(null) removes the entry so a pooled thread keeps nothing.
    */
   private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

   /**
    * Null until set; getRequest and getServletContext check for that.
    */
   public NeoPageContext pageContext;
   /** The request's hidden scopes, by name (CFDOCUMENT, ...). */
   public final Struct hiddenScope = new Struct();
   /**
    * Stored as given, not copied.
    */
   private List<String> scriptProtect;
   private boolean hasNullParamInURL;
   private String applicationName;
   private String pagePath;
   private Object currentSerializedData;

   public FusionContext() {
   }

   public FusionContext(String applicationName, String pagePath) {
      this.applicationName = applicationName;
      this.pagePath = pagePath;
   }

   public static FusionContext getCurrent() {
      return CURRENT.get();
   }

   /** Makes ctx the current thread's context (null clears it) and returns the one it replaces. */
   public static FusionContext setCurrent(FusionContext ctx) {
      // Returned so the caller can put the previous context back when done.
      FusionContext old = CURRENT.get();
      if (ctx == null) {
         CURRENT.remove();
      } else {
         CURRENT.set(ctx);
      }
      return old;
   }

   public HttpServletRequest getRequest() {
      return pageContext == null ? null : (HttpServletRequest) pageContext.getRequest();
   }

   /** The scopes (FORM, URL, COOKIE, CGI) whose values pass through cross-site protection. */
   public List<String> getScriptProtect() {
      return scriptProtect;
   }

   public void setScriptProtect(List<String> scopes) {
      scriptProtect = scopes;
   }

   public boolean hasNullParamInURL() {
      return hasNullParamInURL;
   }

   public void setHasNullParamInURL(boolean value) {
      hasNullParamInURL = value;
   }

   public String getApplicationName() {
      return applicationName;
   }

   public String getPagePath() {
      return pagePath;
   }

   public Object getCurrentSerializedData() {
      return currentSerializedData;
   }

   public void setCurrentSerializedData(Object data) {
      currentSerializedData = data;
   }

   private Servlet servlet;
   private ServletRequest request;
   private ServletResponse response;
   private boolean useMappings;
   private boolean remoting;
   private boolean schedulerEvent;

   public void setUseMappings(boolean useMappings) {
      this.useMappings = useMappings;
   }

   public void setServletObjects(Servlet servlet, ServletRequest request, ServletResponse response) {
      this.servlet = servlet;
      this.request = request;
      this.response = response;
   }

   /** Sets up the request's page context over its servlet objects. */
   public void SymTab_initForRequest(boolean clientVars) {
      // Uses the objects from setServletObjects, so call that first.
      new NeoPageContext(this).initialize(servlet, request, response, null, false, 0, false);
   }

   private ServletContext getServletContext() {
      // Tries the page context's servlet context first, then the servlet config's. Returns null
      // when neither is there.
      return pageContext != null ? pageContext.getServletContext()
         : servlet == null || servlet.getServletConfig() == null ? null : servlet.getServletConfig().getServletContext();
   }

   public void setPagePath(String pagePath) {
      this.pagePath = pagePath;
   }

   public void setApplicationName(String applicationName) {
      this.applicationName = applicationName;
   }

   /**
    * The file system path of a web path: under the servlet context's root, or else under the
    * server's {@code wwwroot}.
    */
   public String getRealPath(String path) {
      ServletContext sc = getServletContext();
      String real = sc == null ? null : sc.getRealPath(path);
      // Also used when getRealPath gives null. The path should start with "/": "/a.cfm" gives
      // <root>/wwwroot/a.cfm, but "a.cfm" gives <root>/wwwroota.cfm.
      return real != null ? real : new File(CFService.getRoot(), "wwwroot" + path).getAbsolutePath();
   }

   /** Sets whether this is a remote (web service) call and returns the old value. */
   public boolean setIsRemoting(boolean remoting) {
      // Returned so the caller can restore it.
      boolean old = this.remoting;
      this.remoting = remoting;
      return old;
   }

   public boolean isSchedulerEvent() {
      return schedulerEvent;
   }

   public void setSchedulerEvent(boolean schedulerEvent) {
      this.schedulerEvent = schedulerEvent;
   }
}
