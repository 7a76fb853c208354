package coldfusion.server;

/** The License service, as the registry hands it out. */
public interface LicenseService extends Service {
}
