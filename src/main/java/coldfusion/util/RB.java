package coldfusion.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Localized messages. Each package keeps its messages in {@code <package>/messages.properties};
 * the owner (a class or any object of the package) picks the bundle. Arguments are filled in
 * with MessageFormat. A key with no message is returned as it is.
 */
public final class RB {
   private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

   private RB() {
   }

   public static String getString(Object owner, String key, Object... args) {
      // A Class picks its own package's bundle; any other object picks its class's.
      Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      String pkg = c.getPackage() == null ? "" : c.getPackage().getName();
      // Each package's bundle is loaded once and kept. A missing bundle is kept as empty, so its
      // keys are returned as they are.
      String text = BUNDLES.computeIfAbsent(pkg, p -> load(c, p)).getProperty(key);
      if (text == null) {
         return key;
      }
      // A single Object[] argument is spread, so its elements fill {0}, {1} and so on.
      if (args.length == 1 && args[0] instanceof Object[]) {
         args = (Object[]) args[0];
      }
      // With no arguments, MessageFormat is skipped, so quotes and braces stay literal.
      return args.length == 0 ? text : MessageFormat.format(text, args);
   }

   private static Properties load(Class<?> c, String pkg) {
      Properties p = new Properties();
      String name = pkg.replace('.', '/') + "/messages.properties";
      // Bootstrap classes have a null loader, so RB's loader is used for them.
      ClassLoader cl = c.getClassLoader() != null ? c.getClassLoader() : RB.class.getClassLoader();
      try (InputStream in = cl.getResourceAsStream(name)) {
         if (in != null) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
         }
      } catch (IOException e) {
         // no bundle: keys are shown as they are
      }
      return p;
   }
}
