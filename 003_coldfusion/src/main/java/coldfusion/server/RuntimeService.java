package coldfusion.server;

/** The CFML runtime: its settings folder and its template and component caches. */
public interface RuntimeService extends Service {
   String getLibDir();

   /** The flag on the clear calls says whether to pass the change on to the CCS peer. */
   void clearComponentCache(boolean notifyCCS);

   void clearTemplateFolderFromCache(String folder, boolean notifyCCS);

   void clearTrustedCache(boolean notifyCCS);
}
