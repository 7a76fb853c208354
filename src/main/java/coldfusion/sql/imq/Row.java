package coldfusion.sql.imq;

/**
 * One row of a table, read by column (0-based).
 */
class Row {
   private final Object[] values;

   Row(Object[] values) {
      this.values = values;
   }

   Object getColumn(int col) {
      // The index is 0-based, and one outside the array throws ArrayIndexOutOfBoundsException.
      return values[col];
   }
}
