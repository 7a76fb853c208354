package coldfusion.sql.imq;

import java.util.ArrayList;

/**
 * The entries of a GROUP BY clause.
 */
class GroupByColumnList extends ArrayList<rttResultcolumnref> {
   /** An unqualified entry naming this alias. */
   rttResultcolumnref findByAlias(String alias) {
      // A null table lets an entry match under any table.
      return findByColumnName(null, alias);
   }

   /** The entry for this column; an unqualified entry or table name matches any table. */
   rttResultcolumnref findByColumnName(String table, String column) {
      for (rttResultcolumnref ref : this) {
         // Names compare ignoring case, and a null table on either side matches any table, so the
         // first matching entry in list order wins.
         if (ref.colName.equalsIgnoreCase(column)
               && (ref.tableName == null || table == null || ref.tableName.equalsIgnoreCase(table)))
            return ref;
      }
      return null;
   }
}
