package coldfusion.server;

/**
 * The server's licence: which edition it runs as.
 */
public interface LicenseService extends Service {
   /** Standard edition: documents are rendered one at a time. */
   boolean isStandard();

   /** Developer edition: documents carry the watermark. */
   boolean isDeveloper();
}
