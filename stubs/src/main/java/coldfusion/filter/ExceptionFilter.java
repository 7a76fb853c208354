// Stand-in for the CFML engine's error filter: only its wrapper that names the page an
// application error came from.
package coldfusion.filter;

public class ExceptionFilter {
   public static class ApplicationExceptionWrapper extends RuntimeException {
      public ApplicationExceptionWrapper(Throwable cause, String pagePath) {
         super(String.valueOf(cause.getMessage()) + (pagePath == null ? "" : " (" + pagePath + ")"), cause);
      }
   }
}
