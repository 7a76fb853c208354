package coldfusion.sql.imq;

import java.util.ArrayList;

/**
 * The result columns of a SELECT, each given its 0-based place as result column id.
 */
class SelectColumnList extends ArrayList<SelectColumn> {
   void addColumn(SelectColumn column) {
      // The id is the list size before adding, so the first column gets 0. Columns of other kinds
      // still take up a place.
      if (column instanceof ExprColumn)
         ((ExprColumn) column).setResultColumnId(size());
      add(column);
   }

   ExprColumn findByAlias(String alias) {
      for (SelectColumn c : this) {
         // Aliases compare ignoring case, and the first match wins.
         if (c instanceof ExprColumn && alias.equalsIgnoreCase(((ExprColumn) c).getAliasName()))
            return (ExprColumn) c;
      }
      return null;
   }
}
