/*
 * Wraps any failure inside cfdocument and reports its message with a cfdocument: prefix.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;

/**
 * A failure inside cfdocument, wrapping its cause.
 */
public class DocumentTagException extends ApplicationException {
   public DocumentTagException(Throwable cause) {
      super(cause);
   }

   public String getMessage() {
      Throwable c = getCause();
      // With no message, the cause's toString is used; with no cause, only the prefix remains.
      return "cfdocument: " + (c == null ? "" : c.getMessage() != null ? c.getMessage() : c.toString());
   }
}
