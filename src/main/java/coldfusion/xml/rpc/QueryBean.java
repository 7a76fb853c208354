package coldfusion.xml.rpc;

/**
 * Marker type of web-service and REST values (QueryBean).
 */
public class QueryBean {
}
