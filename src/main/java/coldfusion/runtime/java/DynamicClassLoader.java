package coldfusion.runtime.java;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from an application's own paths.
 */
public class DynamicClassLoader extends URLClassLoader {
   public DynamicClassLoader(URL[] urls, ClassLoader parent) {
      // Like any URLClassLoader, this asks the parent first and then searches the given URLs.
      super(urls, parent);
   }
}
