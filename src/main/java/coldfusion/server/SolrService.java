package coldfusion.server;

import java.util.Map;

/**
 * The search service: where the Solr server is and how to log in to it.
 */
public interface SolrService extends Service {
   int getSolrBufferSize();

   /**
    * Returned as a String, not a boolean, unlike the port getters.
    */
   String getHttpsenabled();

   String getSolrHost();

   int getSolrPort();

   int getSolrhttpsport();

   String getSolrWebapp();

   Map<String, String> getCredentials();
}
