/*
 * Checked error taking a column and a clause, like the GROUP BY one but with its own key
 * InvalidGroupbyColumnNoGrp.
 */
package coldfusion.sql.imq;

import coldfusion.util.RB;

class ImqInvalidGroupbyColumnNoGrpException extends Exception {
   ImqInvalidGroupbyColumnNoGrpException(String column, String clause) {
      super(RB.getString(ImqInvalidGroupbyColumnNoGrpException.class, "InvalidGroupbyColumnNoGrp", column, clause));
   }
}
