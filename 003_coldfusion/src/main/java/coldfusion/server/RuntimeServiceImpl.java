package coldfusion.server;

/** The runtime service of this server; its root is {@link CFService#getRoot()}. */
public class RuntimeServiceImpl implements RuntimeService {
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

   public void start() {
   }

   public void stop() {
   }

   public void restart() {
   }

   public int getStatus() {
      return 0;
   }
}
