package coldfusion.filter;

import javax.servlet.http.HttpServletRequest;

/** The context of the request the current thread serves; null outside a request. */
public class FusionContext {
   private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();
   private HttpServletRequest request;

   public static FusionContext getCurrent() {
      return CURRENT.get();
   }

   public HttpServletRequest getRequest() {
      return request;
   }
}
