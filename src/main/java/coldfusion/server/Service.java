package coldfusion.server;

/**
 * A server service with a life cycle.
 */
public interface Service {
   void start() throws ServiceException;

   void stop() throws ServiceException;

   void restart() throws ServiceException;

   int getStatus();
}
