package coldfusion.jsp;

import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;

/**
 * The response of an included page: it wraps the including page's response.
 */
public class JspWriterIncludeResponse extends ServletResponseWrapper {
   /**
    * Adds no behaviour of its own; every call reaches the wrapped response.
    */
   public JspWriterIncludeResponse(ServletResponse response) {
      super(response);
   }
}
