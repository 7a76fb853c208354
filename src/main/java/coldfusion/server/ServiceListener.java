package coldfusion.server;

/** Type only: a listener for service events. */
public interface ServiceListener {
}
