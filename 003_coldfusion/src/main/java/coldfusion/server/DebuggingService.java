package coldfusion.server;

/** The Debugging service, as the registry hands it out. */
public interface DebuggingService extends Service {
}
