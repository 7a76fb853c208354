package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The context of the CFML request the current thread is running: its page context, the scopes
 * that script protection covers, and what the request filters noticed.
 */
public class FusionContext {
   private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

   public NeoPageContext pageContext;
   private List<String> scriptProtect;
   private boolean hasNullParamInURL;

   public static FusionContext getCurrent() {
      return CURRENT.get();
   }

   /** Makes ctx the current thread's context (null clears it) and returns the one it replaces. */
   public static FusionContext setCurrent(FusionContext ctx) {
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
}
