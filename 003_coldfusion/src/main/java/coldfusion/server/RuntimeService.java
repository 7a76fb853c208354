package coldfusion.server;

/** The runtime service: where the server is installed and the CFML runtime's settings. */
public interface RuntimeService extends Service {
   /** The server's root folder (the {@code cfusion} folder). */
   String getRootDir();

   boolean isJavaRegexEngineEnabled();

   String getTempCacheDirectory();

   /** Whether requests are timed out, after {@link #getRequestTimeoutLimit()} seconds. */
   boolean timeoutRequests();

   long getRequestTimeoutLimit();
}
