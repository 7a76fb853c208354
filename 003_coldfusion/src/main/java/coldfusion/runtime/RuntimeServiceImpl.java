package coldfusion.runtime;

import coldfusion.server.CFService;
import coldfusion.server.RuntimeService;

import java.io.File;

/**
 * The runtime settings: the default request charset and the regular expression engine
 * (RE2 by default; the Java engine when enabled), and where the server is installed.
 */
public class RuntimeServiceImpl implements RuntimeService {
   private volatile boolean javaRegexEngine = Boolean.getBoolean("coldfusion.regex.javaengine");
   private int status;

   public static String getDefaultCharset() {
      return "UTF-8";
   }

   public String getRootDir() {
      return CFService.getRoot();
   }

   public String getTempCacheDirectory() {
      File tmp = new File(CFService.getRoot(), "tmp");
      tmp.mkdirs();
      return tmp.getPath();
   }

   /** Requests are timed out after {@code -Dcoldfusion.requesttimeout} seconds (60 by default). */
   public boolean timeoutRequests() {
      return true;
   }

   public long getRequestTimeoutLimit() {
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

   public void start() {
      status = 1;
   }

   public void stop() {
      status = 0;
   }

   public void restart() {
      start();
   }

   public int getStatus() {
      return status;
   }
}
