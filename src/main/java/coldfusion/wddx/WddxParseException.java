package coldfusion.wddx;

import coldfusion.util.RB;

/**
 * A WDDX packet that does not parse, with where the parser stopped.
 */
public class WddxParseException extends Exception {
   public final int line;
   public final int column;

   public WddxParseException(String systemId, String publicId, int line, int column, Throwable cause) {
      // The cause must not be null, because its message goes into the text; line and column are
      // kept for callers.
      super(RB.getString(WddxParseException.class, "WddxParseException", line, column, cause.getMessage()), cause);
      this.line = line;
      this.column = column;
   }
}
