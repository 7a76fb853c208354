// Stand-in for the CFML engine's component (web service) servlet: it runs no components; it
// only makes itself known when the container starts it.
package coldfusion.xml.rpc;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class CFCServlet extends HttpServlet {
   private static volatile CFCServlet instance;

   public void init(ServletConfig config) throws ServletException {
      super.init(config);
      instance = this;
   }

   public static CFCServlet getCFCServlet() {
      return instance;
   }
}
