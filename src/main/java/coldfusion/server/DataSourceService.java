package coldfusion.server;

import java.util.Map;

/**
 * The server's datasources.
 */
public interface DataSourceService extends Service {
   /** Datasource name to datasource. */
   Map getDatasources();

   /** Empties the cached query results; the flag says whether to pass the purge on to the CCS peer. */
   void purgeQueryCache(boolean notifyCCS);
}
