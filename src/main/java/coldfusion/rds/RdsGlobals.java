package coldfusion.rds;

/** Constants of the RDS wire format (see {@link RdsResponseImpl}). */
public interface RdsGlobals {
   /** Reply status of a command that succeeded. */
   int RDS_OK = 0;
   /** Reply status of a command that failed. */
   int RDS_ERROR = -1;
   /** Reply status when RDS is off or the credentials are refused. */
   int RDS_ACCESS_DENIED = -100;
}
