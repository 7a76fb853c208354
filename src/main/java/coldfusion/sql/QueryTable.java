package coldfusion.sql;

import coldfusion.sql.imq.imqTable;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

/**
 * A CFML query: named columns over rows of values held in memory.
 */
public class QueryTable {
   protected QueryTableMetaData meta;
   /**
    * Only the String[] constructor sets these. After the no-argument one, col_count is 0,
    * findColumn returns 0, getColumnName throws and getMetaData returns null.
    */
   protected int col_count;
   protected String[] col_names;
   private final ArrayList<Object[]> rows = new ArrayList<>();

   public QueryTable() {
   }

   /** An empty query with these columns; their types are guessed from the rows when asked for. */
   public QueryTable(String[] columns) {
      meta = new QueryTableMetaData(columns);
      col_count = meta.getColumnCount();
      // col_names is the same array the metadata returns, so it goes stale if the metadata later
      // replaces its label array.
      col_names = meta.getColumnLabels();
   }

   public void ensureCapacity(int rowCount) {
      rows.ensureCapacity(rowCount);
   }

   public void addRow(Object[] row) {
      // Rows are not checked against the column count; a row shorter than that makes
      // guessColumnType throw ArrayIndexOutOfBoundsException.
      rows.add(row);
   }

   public int getRowCount() {
      return rows.size();
   }

   /** The values of a row (0-based), one per column. */
   public Object[] getRow(int row) {
      return rows.get(row);
   }

   public int getColumnCount() {
      return col_count;
   }

   /** The name of a column (1-based). */
   public String getColumnName(int col) {
      // 1-based, so 0 or col_count + 1 throws ArrayIndexOutOfBoundsException.
      return col_names[col - 1];
   }

   /** The 1-based index of the column with this name, in any case; 0 when there is none. */
   public int findColumn(String name) {
      for (int i = 0; i < col_count; i++) {
         if (col_names[i].equalsIgnoreCase(name)) {
            return i + 1;
         }
      }
      return 0;
   }

   /** The column metadata; types not known yet are guessed from the rows. */
   public ResultSetMetaData getMetaData() {
      // Inference runs once: afterwards every column has a type and isTypeKnown() is true, so rows
      // added later do not change the types unless they are reset.
      if (meta != null && !meta.isTypeKnown()) {
         try {
            meta.InferMetaDataTypes(this);
         } catch (SQLException e) {
            throw new QuerySQLException(e);
         }
      }
      return meta;
   }

   /**
    * The java.sql.Types code that fits every non-null value of a column (0-based): INTEGER,
    * DOUBLE, BIT, TIMESTAMP, else VARCHAR (also for a column holding only nulls).
    */
   public int guessColumnType(int col) throws SQLException {
      int type = Types.NULL;
      for (Object[] row : rows) {
         Object v = row[col];
         // A null keeps the type seen so far, so nulls never decide the result. Byte, BigInteger
         // and BigDecimal count as DOUBLE, being Numbers outside the INTEGER list.
         int t = v == null ? type
               : v instanceof Integer || v instanceof Long || v instanceof Short ? Types.INTEGER
               : v instanceof Number ? Types.DOUBLE
               : v instanceof Boolean ? Types.BIT
               : v instanceof Date ? Types.TIMESTAMP : Types.VARCHAR;
         // INTEGER widens to DOUBLE and DOUBLE absorbs INTEGER, so 1, 2.5, 3 gives DOUBLE. Any
         // other mix, such as 1 then true or 1 then "a", returns VARCHAR at once.
         if (type == Types.NULL || (type == Types.INTEGER && t == Types.DOUBLE)) {
            type = t;
         } else if (t != type && !(type == Types.DOUBLE && t == Types.INTEGER)) {
            return Types.VARCHAR;
         }
      }
      // No rows, or only nulls, leaves NULL, which is reported as VARCHAR.
      return type == Types.NULL ? Types.VARCHAR : type;
   }

   public static String getColumnTypeName(int sqlType) {
      return imqTable.getColumnTypeName(sqlType);
   }
}
