/*
 * Checked error with no arguments; its message is the fixed text under MalformedLikeCondPattern.
 */
package coldfusion.sql.imq;

import coldfusion.util.RB;

class ImqMalformedLikeCondPatternException extends Exception {
   ImqMalformedLikeCondPatternException() {
      super(RB.getString(ImqMalformedLikeCondPatternException.class, "MalformedLikeCondPattern"));
   }
}
