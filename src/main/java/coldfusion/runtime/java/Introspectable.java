package coldfusion.runtime.java;

import java.lang.reflect.Constructor;

/**
 * The reflective view of a class that CFML calls use.
 */
public interface Introspectable {
   /**
    * Returns null when no constructor matches exactly; callers then try the CFML rules.
    */
   Constructor findConstructor(Object[] args);

   Constructor findConstructorUsingCFMLRules(Object[] args);
}
