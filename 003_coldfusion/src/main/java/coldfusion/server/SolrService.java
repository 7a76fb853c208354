package coldfusion.server;

/** The Solr service, as the registry hands it out. */
public interface SolrService extends Service {
}
