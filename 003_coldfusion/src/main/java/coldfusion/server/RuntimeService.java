package coldfusion.server;

/**
 * The server's folders: its root and the settings folder {@code <root>/lib}.
 */
public class RuntimeService {
   public String getRootDir() {
      return CFService.getRoot();
   }

   public String getLibDir() {
      return CFService.getLibPath();
   }
}
