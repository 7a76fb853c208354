/*
 * Describes one REST application by name and root folder, and carries the settings filled in as it
 * is initialised: REST directories, Application.cfc location, error and documentation options, app
 * settings and custom mappings. Every field except the name and root starts null or false until
 * set.
 */
package coldfusion.rest.core;

import java.io.File;
import java.util.Map;

/**
 * A REST application: its root folder and name, and the settings read from its Application.cfc
 * once it is initialised.
 */
public class AppNameRootPair {
   private String appName;
   private final File appRoot;
   private boolean initialized;
   private File[] restDirectory;
   private Boolean skipCFCOnError;
   private String applicationCFCLoc;
   private Boolean generateRestDoc;
   private Map restDocInfo;
   private Map appSettings;
   private Map applicationCustomMappings;

   public AppNameRootPair(String appName, File appRoot) {
      this.appName = appName;
      // The root is final; only the name can change after construction.
      this.appRoot = appRoot;
   }

   /** The application's name and root, which together tell it from others. */
   public String getAppKey() {
      // The key follows setAppName changes; for example, name "api" at /www/app gives
      // "api|/www/app", and a null name yields "null|/www/app".
      return appName + "|" + appRoot.getAbsolutePath();
   }

   public boolean isInitialized() {
      return initialized;
   }

   /**
    * One-way: nothing in this class sets the flag back to false.
    */
   public void setInitialized() {
      initialized = true;
   }

   public String getAppName() {
      return appName;
   }

   public void setAppName(String appName) {
      this.appName = appName;
   }

   public File getAppRoot() {
      return appRoot;
   }

   public File[] getRestDirectory() {
      return restDirectory;
   }

   public void setRestDirectory(File[] restDirectory) {
      this.restDirectory = restDirectory;
   }

   /**
    * Boxed, so it returns null until set, unlike the primitive initialized flag.
    */
   public Boolean getSkipCFCOnError() {
      return skipCFCOnError;
   }

   public void setSkipCFCOnError(Boolean skip) {
      skipCFCOnError = skip;
   }

   public String getApplicationCFCLoc() {
      return applicationCFCLoc;
   }

   public void setApplicationCFCLoc(String loc) {
      applicationCFCLoc = loc;
   }

   public Boolean getGenerateRestDoc() {
      return generateRestDoc;
   }

   public void setGenrateRestDoc(Boolean generate) {
      generateRestDoc = generate;
   }

   public Map getRestDocInfo() {
      return restDocInfo;
   }

   public void setRestDocInfo(Map info) {
      restDocInfo = info;
   }

   public Map getAppSettings() {
      return appSettings;
   }

   public void setAppSettings(Map settings) {
      appSettings = settings;
   }

   public Map getApplicationCustomMappings() {
      return applicationCustomMappings;
   }

   public void setApplicationCustomMappings(Map mappings) {
      applicationCustomMappings = mappings;
   }
}
