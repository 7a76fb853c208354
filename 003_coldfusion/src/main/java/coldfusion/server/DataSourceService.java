package coldfusion.server;

import java.util.Map;

/**
 * The server's datasources.
 */
public interface DataSourceService extends Service {
   /** Datasource name to datasource. */
   Map getDatasources();
}
