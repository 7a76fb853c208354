package coldfusion.sql.imq;

/**
 * Walks every combination of rows of the tables of a TableList, the last table turning fastest.
 */
class TableListIterator {
   private final TableList tableList;
   private final int[] current;
   private boolean started;

   TableListIterator(TableList tableList) {
      this.tableList = tableList;
      this.current = new int[tableList.size()];
   }

   /** Moves to the next combination; false when there is none left. */
   boolean next() {
      if (!started) {
         started = true;
         // If any table is empty, there is no combination at all.
         for (int i = 0; i < current.length; i++) {
            if (tableList.getQueryTable(i).getRowCount() == 0)
               return false;
         }
         // With no tables, the first call still returns true once.
         return true;
      }
      // Counts like an odometer. For example, with 2 and 3 rows the order is
      // (0,0),(0,1),(0,2),(1,0),…; a wrapped counter resets to 0 and carries left.
      for (int i = current.length - 1; i >= 0; i--) {
         if (++current[i] < tableList.getQueryTable(i).getRowCount())
            return true;
         current[i] = 0;
      }
      // Every counter wrapped back to 0, so all combinations have been visited.
      return false;
   }

   /** 0: expressions read the table rows; 1 would read the computed result row. */
   int getEvaluationMode() {
      return 0;
   }

   Row getCurrentRow(int tableId) {
      // A new Row is built on each call.
      return new Row(tableList.getQueryTable(tableId).getRow(current[tableId]));
   }
}
