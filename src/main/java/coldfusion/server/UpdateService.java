package coldfusion.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The update settings, kept in {@code <root>/lib/neo_updates.xml} (Java properties XML). */
public class UpdateService {
   /**
    * Created eagerly when the class loads; every caller shares this one instance and its settings.
    */
   private static final UpdateService INSTANCE = new UpdateService();
   private final Map<String, String> settings = new HashMap<>();

   public static UpdateService getInstance() {
      return INSTANCE;
   }

   /** The settings as stored in the file. */
   public synchronized Map getSettings() {
      // Reads the file on every call and never looks at the settings held by init, so values not
      // yet stored do not show here. A missing file gives an empty map.
      Properties p = new Properties();
      File f = CFService.getFile("neo_updates.xml");
      if (f.exists()) {
         try (InputStream in = new FileInputStream(f)) {
            p.loadFromXML(in);
         } catch (IOException e) {
            // Read and XML parse errors leave the method unchecked, with the cause kept.
            throw new IllegalStateException(e);
         }
      }
      Map<String, String> m = new HashMap<>();
      p.stringPropertyNames().forEach(k -> m.put(k, p.getProperty(k)));
      return m;
   }

   public synchronized void init(Map settings) {
      // Clearing first means keys missing from the new map are dropped. A null map throws after
      // the clear, leaving no settings.
      this.settings.clear();
      this.settings.putAll(settings);
   }

   /** Writes the settings; the flag says whether to pass the change on to the CCS peer. */
   public synchronized void store(boolean notifyCCS) {
      Properties p = new Properties();
      // A null key or value in the settings makes this throw NullPointerException before the file
      // is touched.
      p.putAll(settings);
      // Opening the stream empties the file, so a failed write can leave it short or empty.
      try (OutputStream out = new FileOutputStream(CFService.getFile("neo_updates.xml"))) {
         p.storeToXML(out, "update settings");
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
   }
}
