package coldfusion.server;

import java.security.SecureRandom;

/** Base of the server's services. */
public abstract class ServiceBase implements Service {
   /** Id of this server instance; changes a server pushed itself carry it and are not applied again. */
   public static int serverId = new SecureRandom().nextInt(Integer.MAX_VALUE);
}
