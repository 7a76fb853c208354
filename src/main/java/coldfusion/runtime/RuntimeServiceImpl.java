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
 * The runtime service of this server: its root is {@link CFService#getRoot()}; the default
 * request charset; the regular expression engine (RE2 unless the Java engine is enabled); the
 * settings read from {@code lib/neo-runtime.json} when it starts: {@code disableServiceFactory}
 * keeps pages outside CFIDE and WEB-INF from using the server's own classes.
 */
public class RuntimeServiceImpl implements RuntimeService {
   /**
    * Read once, at construction. It is true only when the property is "true", ignoring case.
    */
   private volatile boolean javaRegexEngine = Boolean.getBoolean("coldfusion.regex.javaengine");
   private int status;
   /**
    * start replaces the map as a whole, and volatile lets readers see either the old map or the
    * new one.
    */
   private volatile Map settings = Collections.emptyMap();

   public String getRootDir() {
      return CFService.getRoot();
   }

   public String getLibDir() {
      return CFService.getLibPath();
   }

   // This server compiles no CFML templates or components, so it holds no cache to clear.
   public void clearComponentCache(boolean notifyCCS) {
   }

   public void clearTemplateFolderFromCache(String folder, boolean notifyCCS) {
   }

   public void clearTrustedCache(boolean notifyCCS) {
   }

   public static String getDefaultCharset() {
      return "UTF-8";
   }

   public String getTempCacheDirectory() {
      File tmp = new File(CFService.getRoot(), "tmp");
      // The result of mkdirs is not checked, so the path is returned whether the folder existed,
      // was made or could not be made.
      tmp.mkdirs();
      return tmp.getPath();
   }

   /** Requests are timed out after {@code -Dcoldfusion.requesttimeout} seconds (60 by default). */
   public boolean timeoutRequests() {
      return true;
   }

   public long getRequestTimeoutLimit() {
      // Falls back to 60 when the property is missing or not a number.
      return Long.getLong("coldfusion.requesttimeout", 60);
   }

   /** The URL prefix of the client scripts. */
   public String getCFFormScriptSrc() {
      return "/cf_scripts/scripts/";
   }

   public boolean isJavaRegexEngineEnabled() {
      return javaRegexEngine;
   }

   public void setJavaRegexEngineEnabled(boolean enabled) {
      javaRegexEngine = enabled;
   }

   public void start() throws ServiceException {
      File file = CFService.getFile("neo-runtime.json");
      try {
         // A missing file gives empty settings. Empty content or JSON null also reads as null and
         // becomes empty.
         Map read = file.isFile() ? new Gson().fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), Map.class) : null;
         settings = read == null ? Collections.emptyMap() : read;
      } catch (IOException | RuntimeException e) {
         throw new ServiceException(e);
      }
      // Set only after the settings were read.
      status = 1;
   }

   public void stop() {
      status = 0;
   }

   public void restart() throws ServiceException {
      // Re-reads the file; if that fails, the earlier settings remain.
      start();
   }

   public int getStatus() {
      return status;
   }

   public boolean isServiceFactoryDisabled() {
      // Gson reads a JSON true as Boolean.TRUE. The string "true" or a missing key counts as
      // false.
      return Boolean.TRUE.equals(settings.get("disableServiceFactory"));
   }

   /** Whether the path lies in a WEB-INF folder. */
   public static boolean isWebInfPath(String path) {
      // Backslashes and case are normalised, so "C:\app\web-inf\x" matches. "/WEB-INFO/x" does
      // not, and neither does "WEB-INF/x" without a leading slash.
      String p = path.replace('\\', '/').toUpperCase();
      return p.contains("/WEB-INF/") || p.endsWith("/WEB-INF");
   }
}
