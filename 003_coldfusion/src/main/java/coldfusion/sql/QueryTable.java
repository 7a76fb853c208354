package coldfusion.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A CFML query: named columns and rows of values.
 */
public class QueryTable {
   private final String[] columns;
   private final List<Object[]> rows = new ArrayList<>();

   public QueryTable(String... columns) {
      this.columns = columns;
   }

   public void addRow(Object... values) {
      rows.add(values);
   }

   public int getRowCount() {
      return rows.size();
   }

   public String[] getColumnNames() {
      return columns.clone();
   }

   /** Row and column counted from 1. */
   public Object getData(int row, int column) {
      return rows.get(row - 1)[column - 1];
   }
}
