package coldfusion.server;

/** The runtime service: where the server is installed. */
public interface RuntimeService extends Service {
   /** The server's root folder (the {@code cfusion} folder). */
   String getRootDir();

   /** Whether the CFML regular expression functions use the Java engine instead of RE2. */
   boolean isJavaRegexEngineEnabled();
}
