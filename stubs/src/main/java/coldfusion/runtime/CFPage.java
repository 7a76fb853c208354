// Stand-in for the CFML engine's compiled page (the base class of every compiled .cfm/.cfc
// servlet) with its UDF call: here the UDF's Java body runs with the arguments given.
package coldfusion.runtime;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CFPage extends GenericServlet {
   public static Object _invokeUDF(UDFMethod udf, String name, CFPage page, Object[] args) throws Throwable {
      return udf.run(args);
   }

   public void service(ServletRequest request, ServletResponse response) {
      throw new UnsupportedOperationException("A compiled page is needed to serve a request.");
   }
}
