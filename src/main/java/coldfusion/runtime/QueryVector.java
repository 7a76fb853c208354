package coldfusion.runtime;

import coldfusion.sql.QueryTable;

/**
 * Cell access to a query by row and column, both counted from 1.
 */
public class QueryVector {
   private final QueryTable table;

   public QueryVector(QueryTable table) {
      this.table = table;
   }

   /** The cell as text; "" for a null cell. */
   public String getData(int row, int column) {
      // Both indexes count from 1, so (1, 1) reads index 0 of row 0. A column of 0 or past the
      // row's length throws ArrayIndexOutOfBoundsException.
      Object v = table.getRow(row - 1)[column - 1];
      return v == null ? "" : v.toString();
   }

   public QueryTable getTable() {
      return table;
   }
}
