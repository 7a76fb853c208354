package coldfusion.rest.servlet;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

/**
 * The REST servlet's errors (the servlet itself is not in this build).
 */
public class CFRestServlet {
   /** An application whose initialisation asks for its own initialisation. */
   public static class RecursiveApplicationInitializationException extends ApplicationException {
      public final String path;

      public RecursiveApplicationInitializationException(String path) {
         // The message comes from the resource bundle with the path as its argument. The path is
         // also kept in a public field for handlers.
         super(RB.getString(CFRestServlet.class, "CFRestServlet.RecursiveApplicationInitializationException", path));
         this.path = path;
      }
   }
}
