package coldfusion.rds;

/** The arguments of one RDS command, by index; a missing argument reads as empty. */
public interface RdsRequest {
   String getMetaString(int index);

   /**
    * Index 0 is the first command argument, after the user name and password.
    */
   byte[] getMetaBytes(int index);
}
