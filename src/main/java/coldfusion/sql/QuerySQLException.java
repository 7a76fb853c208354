package coldfusion.sql;

import java.sql.SQLException;

/**
 * A database error met while reading a query, passed on unchecked.
 */
public class QuerySQLException extends RuntimeException {
   public QuerySQLException(SQLException cause) {
      // Unchecked so it can leave methods such as QueryTable.getMetaData that declare no
      // SQLException.
      super(cause.getMessage(), cause);
   }
}
