package coldfusion.server;

/** The runtime service: where the server is installed, and its template and component caches. */
public interface RuntimeService extends Service {
   /** The server's root folder (the {@code cfusion} folder). */
   String getRootDir();

   /** Whether pages outside CFIDE and WEB-INF are kept from the server's own classes. */
   boolean isServiceFactoryDisabled();

   /** Whether the CFML regular expression functions use the Java engine instead of RE2. */
   boolean isJavaRegexEngineEnabled();

   String getTempCacheDirectory();

   /** Whether requests are timed out, after {@link #getRequestTimeoutLimit()} seconds. */
   boolean timeoutRequests();

   /**
    * Meaningful only when timeoutRequests() returns true.
    */
   long getRequestTimeoutLimit();

   String getLibDir();

   /** The flag on the clear calls says whether to pass the change on to the CCS peer. */
   void clearComponentCache(boolean notifyCCS);

   void clearTemplateFolderFromCache(String folder, boolean notifyCCS);

   void clearTrustedCache(boolean notifyCCS);
}
