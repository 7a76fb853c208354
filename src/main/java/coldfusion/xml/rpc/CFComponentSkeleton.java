package coldfusion.xml.rpc;

/**
 * Marker type of web-service and REST values (CFComponentSkeleton).
 */
public class CFComponentSkeleton {
}
