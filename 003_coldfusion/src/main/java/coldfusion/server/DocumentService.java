package coldfusion.server;

/** The Document service, as the registry hands it out. */
public interface DocumentService extends Service {
}
