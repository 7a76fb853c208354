package coldfusion.server;

/** Type only: a service's description. */
public class ServiceMetaData {
}
