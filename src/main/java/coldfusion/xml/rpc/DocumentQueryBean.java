package coldfusion.xml.rpc;

/**
 * Marker type of web-service and REST values (DocumentQueryBean).
 */
public class DocumentQueryBean {
}
