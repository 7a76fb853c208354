/*
 * Checked error for one escape character, which is passed into the message as a one-letter string.
 */
package coldfusion.sql.imq;

import coldfusion.util.RB;

class ImqInvalidEscapeSequenceException extends Exception {
   ImqInvalidEscapeSequenceException(char escape) {
      super(RB.getString(ImqInvalidEscapeSequenceException.class, "InvalidEscapeSequence", String.valueOf(escape)));
   }
}
