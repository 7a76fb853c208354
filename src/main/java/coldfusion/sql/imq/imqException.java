package coldfusion.sql.imq;

import java.sql.SQLException;

/**
 * A query-of-queries error, carrying the message of the Imq*Exception it wraps.
 */
public class imqException extends SQLException {
   public imqException(String message) {
      super(message);
   }

   public imqException(Throwable cause) {
      // Takes the cause's message as its own and keeps the cause for getCause.
      super(cause.getMessage(), cause);
   }
}
