/*
 * Shared Logger instances for the server's fixed named logs, each backed by the java.util.logging
 * logger coldfusion.<name>.
 */
package coldfusion.log;

/**
 * The server's named logs.
 */
public final class CFLogs {
   public static final Logger SERVER_LOG = new Logger("server");
   public static final Logger SECURITY_LOG = new Logger("security");
   public static final Logger AUDIT_LOG = new Logger("audit");
   public static final Logger APPLICATION_LOG = new Logger("application");
   public static final Logger WDDX_LOG = new Logger("wddx");

   private CFLogs() {
   }
}
