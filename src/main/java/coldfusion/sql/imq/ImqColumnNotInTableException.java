/*
 * Checked error carrying a column and a table name, with the message key ColumnNotInTable.
 */
package coldfusion.sql.imq;

import coldfusion.util.RB;

class ImqColumnNotInTableException extends Exception {
   ImqColumnNotInTableException(String column, String table) {
      super(RB.getString(ImqColumnNotInTableException.class, "ColumnNotInTable", column, table));
   }
}
