/*
 * Checked error naming only a column, with the message key NotInTableList.
 */
package coldfusion.sql.imq;

import coldfusion.util.RB;

class ImqNotInTableListException extends Exception {
   ImqNotInTableListException(String column) {
      super(RB.getString(ImqNotInTableListException.class, "NotInTableList", column));
   }
}
