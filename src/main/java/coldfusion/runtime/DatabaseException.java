package coldfusion.runtime;

/**
 * An error from a database or the tools that serve one.
 */
public class DatabaseException extends NeoException {
   public DatabaseException() {
   }

   /**
    * The message is the cause's toString. With a null cause, it is the bundle entry
    * DatabaseException.
    */
   public DatabaseException(Throwable cause) {
      super(cause);
   }
}
