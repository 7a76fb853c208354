// Stand-in for the CFML compiler's parse error (unchecked in that compiler), with the token it
// points at.
package coldfusion.compiler;

public class ParseException extends RuntimeException {
   protected Token currentToken;

   public ParseException() {
   }

   public ParseException(String message) {
      super(message);
   }

   public ParseException(Token t) {
      super(t == null ? null : "at \"" + t.image + "\", column " + t.beginColumn);
      currentToken = t;
   }

   public Token _getErrorToken() {
      return currentToken;
   }

   public void setStartToken(Token t) {
      currentToken = t;
   }
}

/** A fault in the compiler itself. */
class CompilerInternalException extends RuntimeException {
   CompilerInternalException(Throwable cause) {
      super(cause);
   }
}

/** A tag lacks an attribute it must have. */
class RequiredAttributeException extends ParseException {
   final String attribute;

   RequiredAttributeException(Token tag, String attribute) {
      super("The tag " + (tag == null ? "" : tag.image) + " requires the attribute " + attribute + ".");
      currentToken = tag;
      this.attribute = attribute;
   }
}

/** The handler class of a tag cannot be loaded. */
class TagClassNotFoundException extends ParseException {
   TagClassNotFoundException(Throwable cause, javax.servlet.jsp.tagext.TagInfo tag) {
      super("The class " + tag.getTagClassName() + " of the tag " + tag.getTagName() + " was not found.");
      initCause(cause);
   }
}

/** A tag has no such attribute. */
class TagAttributeNotFoundException extends ParseException {
   TagAttributeNotFoundException(javax.servlet.jsp.tagext.TagInfo tag, String attribute) {
      super("The tag " + tag.getTagName() + " has no attribute " + attribute + ".");
   }
}
