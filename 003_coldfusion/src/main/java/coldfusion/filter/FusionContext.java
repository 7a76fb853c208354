package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

import java.io.File;


import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The context of one CFML request: its servlet objects, page, application and page context. The
 * current one is kept per thread.
 */
public class FusionContext {
   private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

   public NeoPageContext pageContext;
   private Servlet servlet;
   private ServletRequest request;
   private ServletResponse response;
   private String pagePath;
   private String applicationName;
   private boolean useMappings;
   private boolean remoting;
   private boolean schedulerEvent;

   public static FusionContext getCurrent() {
      return CURRENT.get();
   }

   /** Makes the given context current and returns the one it replaces. */
   public static FusionContext setCurrent(FusionContext context) {
      FusionContext old = CURRENT.get();
      CURRENT.set(context);
      return old;
   }

   public void setUseMappings(boolean useMappings) {
      this.useMappings = useMappings;
   }

   public void setServletObjects(Servlet servlet, ServletRequest request, ServletResponse response) {
      this.servlet = servlet;
      this.request = request;
      this.response = response;
   }

   public ServletRequest getRequest() {
      return request;
   }

   public ServletResponse getResponse() {
      return response;
   }

   public ServletContext getServletContext() {
      return servlet == null || servlet.getServletConfig() == null ? null : servlet.getServletConfig().getServletContext();
   }

   public String getPagePath() {
      return pagePath;
   }

   public void setPagePath(String pagePath) {
      this.pagePath = pagePath;
   }

   public String getApplicationName() {
      return applicationName;
   }

   public void setApplicationName(String applicationName) {
      this.applicationName = applicationName;
   }

   /** Sets up the request's page context. */
   public void SymTab_initForRequest(boolean clientVars) {
      pageContext = new NeoPageContext(this);
   }

   /**
    * The file system path of a web path: under the servlet context's root, or else under the
    * server's {@code wwwroot}.
    */
   public String getRealPath(String path) {
      ServletContext sc = getServletContext();
      String real = sc == null ? null : sc.getRealPath(path);
      if (real == null) {
         real = new File(coldfusion.server.CFService.getRoot(), "wwwroot" + path).getAbsolutePath();
      }
      return real;
   }

   /** Sets whether this is a remote (web service) call and returns the old value. */
   public boolean setIsRemoting(boolean remoting) {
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
