package coldfusion.server;

/**
 * A class refused by the deserialization filter.
 */
public class DeserializationException extends RuntimeException {
   /**
    * Unchecked, so it passes through methods that declare no exceptions.
    */
   public DeserializationException(String message) {
      super(message);
   }
}
