/*
 * Builds an application's class loader from the "loadPaths" list in its javaSettings: each path
 * becomes a URL, and when the path is a folder, so does each .jar file directly inside it. The
 * URLs go to a new DynamicClassLoader whose parent is the calling thread's context class loader.
 * init runs under the lock and raises the refreshing flag while it works, then wakes every thread
 * waiting on that lock; getLockObject and isRefreshing expose both so that callers can wait out a
 * rebuild before reading the loader.
 */
package coldfusion.runtime;

import coldfusion.runtime.java.DynamicClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An application's own class loader over its javaSettings load paths (folders and jars; a
 * folder also brings the jars in it).
 */
public class AppClassLoaderHelper {
   private final Object lock = new Object();
   private volatile boolean refreshing;
   private volatile DynamicClassLoader loader;

   public void init(Map<String, Object> javaSettings, Object parent) {
      synchronized (lock) {
         refreshing = true;
         try {
            List<URL> urls = new ArrayList<>();
            for (Object p : (List) javaSettings.get("loadPaths")) {
               File f = new File(String.valueOf(p));
               urls.add(toURL(f));
               // listFiles returns null when f is not a readable folder, so a path naming a jar
               // adds only its own URL.
               File[] jars = f.listFiles((d, n) -> n.endsWith(".jar"));
               if (jars != null) {
                  for (File jar : jars) {
                     urls.add(toURL(jar));
                  }
               }
            }
            loader = new DynamicClassLoader(urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader());
         } finally {
            refreshing = false;
            lock.notifyAll();
         }
      }
   }

   private static URL toURL(File f) {
      try {
         return f.toURI().toURL();
      } catch (MalformedURLException e) {
         throw new IllegalArgumentException(f.getPath(), e);
      }
   }

   public Object getLockObject() {
      return lock;
   }

   public boolean isRefreshing() {
      return refreshing;
   }

   public DynamicClassLoader getApplicationClassLoader() {
      return loader;
   }
}
