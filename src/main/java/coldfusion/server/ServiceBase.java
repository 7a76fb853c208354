package coldfusion.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the services that keep their settings in a file under {@code <root>/lib}: start loads
 * them, a change to the settings map saves them. The file holds JSON: objects are read back as
 * ConfigMaps, arrays as Vectors. A missing file is first made from the default the service
 * ships beside its class, with {@code ${coldfusion.home}} set to the server's root.
 */
public abstract class ServiceBase implements Service, ConfigMapListener {
   /** Id of this server instance; changes a server pushed itself carry it and are not applied again. */
   public static int serverId = new java.security.SecureRandom().nextInt(Integer.MAX_VALUE);

   protected Map rb;
   private volatile int status = STOPPED;

   public static final int STOPPED = 0;
   public static final int STARTED = 1;

   /**
    * Asks for the settings file to be reloaded when it changes on disk. This server does not watch
    * files: changes come through the service's setters, or a restart (as the central
    * configuration push does).
    */
   public void setEnableWatch(boolean enableWatch) {
   }

   public void setWatchFile(File watchFile) {
   }

   public void start() throws ServiceException {
      load();
      status = STARTED;
   }

   public void stop() throws ServiceException {
      status = STOPPED;
   }

   public void restart() throws ServiceException {
      stop();
      start();
   }

   public int getStatus() {
      return status;
   }

   public Map getResourceBundle() {
      return rb;
   }

   public abstract void load() throws ServiceException;

   /** Saving bookkeeping; the service writes its own file. */
   public void store() throws ServiceException {
   }

   public void store(Object key, Object value, Object oldValue) throws ServiceException {
      store();
   }

   public void mapModified(ConfigMap map, Object key, Object oldValue) {
      try {
         store(key, map.get(key), oldValue);
      } catch (ServiceException e) {
         coldfusion.log.CFLogs.SERVER_LOG.error("Saving the settings failed", e);
      }
   }

   public void mapModified(ConfigMap map, Object key) {
      mapModified(map, key, null);
   }

   public void mapModified() {
      mapModified(true);
   }

   public void mapModified(boolean broadcast) {
      try {
         store();
      } catch (ServiceException e) {
         coldfusion.log.CFLogs.SERVER_LOG.error("Saving the settings failed", e);
      }
   }

   protected Object deserialize(File file) throws ServiceException {
      return deserialize(file, false);
   }

   /** Reads the settings; {@code local} names this machine's copy, which here is the same file. */
   protected Object deserialize(File file, boolean local) throws ServiceException {
      try {
         if (!file.exists()) {
            try (InputStream in = getClass().getResourceAsStream(file.getName())) {
               if (in == null) {
                  // no shipped default either: the service recovers with empty settings
                  throw new FileNotFoundException(file.getPath());
               }
               String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
               String root = new JsonPrimitive(CFService.getRoot()).toString();
               file.getParentFile().mkdirs();
               Files.writeString(file.toPath(), text.replace("\"${coldfusion.home}", root.substring(0, root.length() - 1)));
            }
         }
         return read(JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
      } catch (Exception e) {
         throw new ServiceException(e);
      }
   }

   private static Object read(JsonElement e) {
      if (e.isJsonNull()) {
         return null;
      }
      if (e.isJsonObject()) {
         ConfigMap map = new ConfigMap();
         e.getAsJsonObject().entrySet().stream().filter(x -> !x.getValue().isJsonNull()).forEach(x -> map.put(x.getKey(), read(x.getValue())));
         return map;
      }
      if (e.isJsonArray()) {
         Vector list = new Vector();
         e.getAsJsonArray().forEach(x -> list.add(read(x)));
         return list;
      }
      JsonPrimitive p = e.getAsJsonPrimitive();
      if (p.isNumber()) {
         double d = p.getAsDouble();
         return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? (Object) (int) d : (Object) d;
      }
      return p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
   }

   /** Writes the settings; the key, value and old value name the change that led to it. */
   protected void serialize(Object settings, File file, boolean broadcast, Object key, Object value, Object oldValue) throws ServiceException {
      try {
         synchronized (settings) {
            Files.writeString(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(settings), StandardCharsets.UTF_8);
         }
      } catch (Exception e) {
         throw new ServiceException(e);
      }
   }
}
