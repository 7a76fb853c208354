package coldfusion.rds;

/** Collects the reply of one RDS command: its result items, or an error. */
public interface RdsResponse {
   void addMetaData(String item);

   void addMetaData(byte[] item);

   /**
    * The reply is marked as failed, and items added so far are still sent after the message.
    */
   void setError(String message);

   void setError(String message, Throwable cause);
}
