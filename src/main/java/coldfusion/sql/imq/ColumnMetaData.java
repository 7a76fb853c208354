package coldfusion.sql.imq;

/**
 * Name, case sensitivity and java.sql.Types code of a result column, filled in by validation.
 */
class ColumnMetaData {
   String colName;
   boolean colCase;
   int colType;

   /**
    * Only colType is set here; colName and colCase keep their defaults until validation fills them
    * in.
    */
   ColumnMetaData(rttExpr expr) {
      colType = expr.getSqlType();
   }
}
