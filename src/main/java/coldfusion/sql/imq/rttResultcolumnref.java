package coldfusion.sql.imq;

/**
 * A GROUP BY entry: a column name (qualified or not), or the alias of a SELECT column, bound to
 * the result column it groups by.
 */
class rttResultcolumnref {
   /**
    * Null for an unqualified entry or an alias, which then matches under any table.
    */
   final String tableName;
   final String colName;
   private ExprColumn exprColumn;
   private int resultColumnId;

   rttResultcolumnref(String tableName, String colName) {
      this.tableName = tableName;
      this.colName = colName;
   }

   void setResultColumnId(int id) {
      resultColumnId = id;
   }

   /**
    * Must be set before HAVING validation, which reads this column's expression and types.
    */
   void setExprColumn(ExprColumn column) {
      exprColumn = column;
   }

   ExprColumn getExprColumn() {
      return exprColumn;
   }
}
