package coldfusion.sql.imq;

import java.sql.JDBCType;

public class imqTable {
   /** The name of a java.sql.Types code, such as VARCHAR; OTHER for a code JDBC does not know. */
   public static String getColumnTypeName(int sqlType) {
      try {
         // JDBCType.valueOf throws IllegalArgumentException for an unknown code.
         return JDBCType.valueOf(sqlType).getName();
      } catch (IllegalArgumentException e) {
         return JDBCType.OTHER.getName();
      }
   }
}
