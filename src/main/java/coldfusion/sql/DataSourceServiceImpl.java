package coldfusion.sql;

import coldfusion.log.CFLogs;
import coldfusion.server.ConfigMap;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.Map;

/**
 * The datasource service: the datasources named in its settings file (JSON, datasource name to
 * its settings), read when the service starts; none when there is no file. This server runs no
 * CFML queries, so it caches no query results: purgeQueryCache has nothing to empty.
 */
public class DataSourceServiceImpl extends ServiceBase implements DataSourceService {
   private final File file;
   /**
    * Volatile so that the map swapped in by load is seen by threads calling getDatasources without
    * locking.
    */
   private volatile Map datasources = new ConfigMap();

   public DataSourceServiceImpl(File file) {
      this.file = file;
   }

   public Map getDatasources() {
      return datasources;
   }

   public void purgeQueryCache(boolean notifyCCS) {
   }

   public void load() throws ServiceException {
      // The map is replaced as a whole, never merged, so a reload drops datasources no longer in
      // the file. Content that is not a Map fails with ClassCastException.
      datasources = file.exists() ? (Map) deserialize(file) : new ConfigMap();
      CFLogs.SERVER_LOG.info("Datasource service started with datasources " + datasources.keySet());
   }
}
