package coldfusion.server;

/** The runtime service: where the server is installed. */
public interface RuntimeService extends Service {
   /** The server's root folder (the {@code cfusion} folder). */
   String getRootDir();

   /** Whether pages outside CFIDE and WEB-INF are kept from the server's own classes. */
   boolean isServiceFactoryDisabled();
}
