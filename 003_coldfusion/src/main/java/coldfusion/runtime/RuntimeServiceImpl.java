package coldfusion.runtime;

import coldfusion.server.CFService;
import coldfusion.server.RuntimeService;

/**
 * The runtime service of this server: its root is {@link CFService#getRoot()}; the default
 * request charset; the regular expression engine (RE2 unless the Java engine is enabled).
 */
public class RuntimeServiceImpl implements RuntimeService {
   private volatile boolean javaRegexEngine = Boolean.getBoolean("coldfusion.regex.javaengine");
   private int status;

   public String getRootDir() {
      return CFService.getRoot();
   }

   public static String getDefaultCharset() {
      return "UTF-8";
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
