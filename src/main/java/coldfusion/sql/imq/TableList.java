package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a FROM clause by name, each known by its place in the list; -1 means not found.
 */
class TableList {
   private final List<String> names = new ArrayList<>();
   private final List<QueryTable> tables = new ArrayList<>();

   void addTable(String name, QueryTable table) {
      // Names and tables are always added together, so one index serves both lists.
      names.add(name);
      tables.add(table);
   }

   int size() {
      return tables.size();
   }

   int getTableIdByTableName(String name) {
      for (int i = 0; i < names.size(); i++) {
         // Names compare ignoring case; with duplicate names the first table wins.
         if (names.get(i).equalsIgnoreCase(name))
            return i;
      }
      return -1;
   }

   /** The first table that has the column. */
   int getTableIdByColName(String column) {
      for (int i = 0; i < tables.size(); i++) {
         // findColumn returns 0 when the table lacks the column, so an unqualified name binds to
         // the earliest table that has it.
         if (tables.get(i).findColumn(column) != 0)
            return i;
      }
      return -1;
   }

   QueryTable getQueryTable(int tableId) {
      return tables.get(tableId);
   }

   String getTableName(int tableId) {
      return names.get(tableId);
   }
}
