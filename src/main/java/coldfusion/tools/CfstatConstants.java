package coldfusion.tools;

/** Request codes of the cfstat protocol. */
public interface CfstatConstants {
   /**
    * Each code is sent with writeInt and must match the server's values.
    */
   int METRIC_DATA_REQUEST = 2;
   int PING_REQUEST = 4;
}
