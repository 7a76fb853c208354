/*
 * Checked error taking a column and the clause text, with the message key InvalidGroupbyColumn.
 */
package coldfusion.sql.imq;

import coldfusion.util.RB;

class ImqInvalidGroupbyColumnException extends Exception {
   ImqInvalidGroupbyColumnException(String column, String clause) {
      super(RB.getString(ImqInvalidGroupbyColumnException.class, "InvalidGroupbyColumn", column, clause));
   }
}
