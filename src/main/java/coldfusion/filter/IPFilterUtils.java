package coldfusion.filter;

import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/** Limits administrative access (such as RDS) to the client addresses the security service allows. */
public final class IPFilterUtils {
   private IPFilterUtils() {
   }

   /**
    * Throws when the client's address is not on the allowed admin IP list (entries separated by
    * commas, semicolons or spaces; {@code *} stands for one part, as in {@code 127.0.0.*}).
    * An empty list allows every address.
    */
   public static void checkAdminAccess(HttpServletRequest request) throws ServletException {
      String list = ServiceFactory.getSecurityService().getAllowedAdminIPList();
      if (list == null || list.isBlank()) {
         return;
      }
      String ip = request.getRemoteAddr();
      for (String entry : list.trim().split("[,;\\s]+")) {
         if (Pattern.matches(Pattern.quote(entry).replace("*", "\\E[0-9a-fA-F]+\\Q"), ip)) {
            return;
         }
      }
      throw new ServletException(RB.getString(IPFilterUtils.class, "IPFilterUtils.AccessDenied", ip));
   }
}
