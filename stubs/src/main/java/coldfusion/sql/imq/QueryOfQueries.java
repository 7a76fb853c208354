// Stand-in for the query-of-queries SQL parser and executor, which are not in this project: it
// builds the expression trees the parser builds for a SELECT list and a WHERE clause, and runs them
// over the rows of the FROM tables as the executor does.
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;

import java.sql.SQLException;

public final class QueryOfQueries {
   private final TableList tables = new TableList();

   public QueryOfQueries addTable(String name, QueryTable table) {
      tables.addTable(name, table);
      return this;
   }

   /** A column reference, "col" or "table.col". */
   public static Object column(String name) {
      int dot = name.indexOf('.');
      return new rttExprColumnref(dot < 0 ? null : name.substring(0, dot), name.substring(dot + 1));
   }

   /** A string constant. */
   public static Object string(String value) {
      return new rttExprString(value);
   }

   /** left LIKE pattern ESCAPE escape, or NOT LIKE. */
   public static Object like(Object left, Object pattern, boolean not, char escape) {
      return new rttExprCondLike(str(left), str(pattern), not, escape);
   }

   /** left || right */
   public static Object concat(Object left, Object right) {
      return new rttExprStringConcat(str(left), str(right));
   }

   public static Object and(Object left, Object right) {
      return new rttExprCondAnd((rttExprCond) left, (rttExprCond) right);
   }

   public static Object or(Object left, Object right) {
      return new rttExprCondOr((rttExprCond) left, (rttExprCond) right);
   }

   public static Object not(Object cond) {
      return new rttExprCondNot((rttExprCond) cond);
   }

   private static rttExprString str(Object expr) {
      return expr instanceof rttExprString ? (rttExprString) expr : new rttExprString((rttExpr) expr);
   }

   /**
    * SELECT exprs AS aliases (an alias may be null) FROM the tables WHERE where (null: every row).
    */
   public QueryTable select(Object[] exprs, String[] aliases, Object where) throws SQLException {
      SelectColumnList list = new SelectColumnList();
      ExprColumn[] cols = new ExprColumn[exprs.length];
      String[] names = new String[exprs.length];
      for (int i = 0; i < exprs.length; i++) {
         cols[i] = new ExprColumn((rttExpr) exprs[i], aliases[i], ExprColumn.RESULT);
         cols[i].validate(list, tables);
         names[i] = cols[i].getName();
      }
      if (where != null)
         ((rttExprCond) where).validate(tables);
      QueryTable result = new QueryTable(names);
      TableListIterator rows = new TableListIterator(tables);
      while (rows.next()) {
         if (where != null) {
            ((rttExprCond) where).evaluate(rows);
            if (!((rttExprCond) where).booleanValue())
               continue;
         }
         Object[] row = new Object[cols.length];
         for (int i = 0; i < cols.length; i++)
            row[i] = cols[i].evaluate(rows);
         result.addRow(row);
      }
      return result;
   }
}
