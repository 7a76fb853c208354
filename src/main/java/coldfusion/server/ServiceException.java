/*
 * Checked failure of a service's start, stop or settings file handling.
 */
package coldfusion.server;

public class ServiceException extends Exception {
   public ServiceException(String message) {
      super(message);
   }

   public ServiceException(Throwable cause) {
      super(cause);
   }
}
