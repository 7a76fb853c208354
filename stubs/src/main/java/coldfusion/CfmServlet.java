// Stand-in for the CFML engine's page servlet: it runs no pages; it only makes itself known
// when the container starts it, as the engine's servlet does.
package coldfusion;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class CfmServlet extends HttpServlet {
   private static volatile CfmServlet instance;

   public void init(ServletConfig config) throws ServletException {
      super.init(config);
      instance = this;
   }

   public static CfmServlet getCfmServlet() {
      return instance;
   }
}
