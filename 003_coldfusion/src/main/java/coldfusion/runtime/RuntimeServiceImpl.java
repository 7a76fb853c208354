package coldfusion.runtime;

import coldfusion.server.CFService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceException;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/**
 * The runtime settings, read from {@code lib/neo-runtime.json} when the service starts:
 * {@code disableServiceFactory} keeps pages outside CFIDE and WEB-INF from using the server's
 * own classes. The root folder is the server's.
 */
public class RuntimeServiceImpl implements RuntimeService {
   public static final String SETTINGS_FILE = "neo-runtime.json";

   private volatile Map settings = Collections.emptyMap();

   public void start() throws ServiceException {
      File file = CFService.getFile(SETTINGS_FILE);
      try {
         Map read = file.isFile() ? new Gson().fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), Map.class) : null;
         settings = read == null ? Collections.emptyMap() : read;
      } catch (IOException | RuntimeException e) {
         throw new ServiceException(e);
      }
   }

   public void stop() {
   }

   public void restart() throws ServiceException {
      start();
   }

   public int getStatus() {
      return 0;
   }

   public String getRootDir() {
      return CFService.getRoot();
   }

   public boolean isServiceFactoryDisabled() {
      return Boolean.TRUE.equals(settings.get("disableServiceFactory"));
   }

   /** Whether the path lies in a WEB-INF folder. */
   public static boolean isWebInfPath(String path) {
      String p = path.replace('\\', '/').toUpperCase();
      return p.contains("/WEB-INF/") || p.endsWith("/WEB-INF");
   }
}
