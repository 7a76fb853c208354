/*
 * Checked error naming only a column, with its message under the key ColumnNotInTables.
 */
package coldfusion.sql.imq;

import coldfusion.util.RB;

class ImqColumnNotInTablesException extends Exception {
   ImqColumnNotInTablesException(String column) {
      super(RB.getString(ImqColumnNotInTablesException.class, "ColumnNotInTables", column));
   }
}
