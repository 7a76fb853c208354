package coldfusion.server;

/** The runtime service of this server; its root is {@link CFService#getRoot()}. */
public class RuntimeServiceImpl implements RuntimeService {
   public String getRootDir() {
      return CFService.getRoot();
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
