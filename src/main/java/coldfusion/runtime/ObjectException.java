package coldfusion.runtime;

/**
 * An error in creating or using an object (a Java object, a component).
 */
public class ObjectException extends NeoException {
   public ObjectException() {
   }

   /**
    * The message is the cause's toString; a null cause falls back to the bundle.
    */
   public ObjectException(Throwable cause) {
      super(cause);
   }
}
