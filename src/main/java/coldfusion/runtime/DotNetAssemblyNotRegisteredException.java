package coldfusion.runtime;

/**
 * A .NET class whose assembly is not registered.
 */
public class DotNetAssemblyNotRegisteredException extends ObjectException {
   /**
    * The message is the cause's toString; a null cause falls back to the bundle entry.
    */
   public DotNetAssemblyNotRegisteredException(Throwable cause) {
      super(cause);
   }
}
