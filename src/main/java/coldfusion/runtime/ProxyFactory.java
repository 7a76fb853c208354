package coldfusion.runtime;

import java.util.Map;

/**
 * Makes the proxy through which CFML uses an object of one kind (createObject's type).
 */
public abstract class ProxyFactory {
   /**
    * Declared to throw Throwable, as Invokable.invoke is.
    */
   public abstract Invokable getProxy(String name, Map propMap) throws Throwable;
}
