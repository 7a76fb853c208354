package coldfusion.server;

/**
 * The CFML runtime's settings.
 */
public interface RuntimeService extends Service {
   String getRootDir();

   boolean isServiceFactoryDisabled();
}
