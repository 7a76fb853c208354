/*
 * A path that cannot be resolved; the message is the function name, a colon and the path, and both
 * are also kept in fields.
 */
package coldfusion.runtime;

/**
 * A path that cannot be resolved.
 */
public class InvalidPathException extends ApplicationException {
   public String function;
   public String path;

   public InvalidPathException(String function, String path) {
      super(function + ": " + path);
      this.function = function;
      this.path = path;
   }
}
