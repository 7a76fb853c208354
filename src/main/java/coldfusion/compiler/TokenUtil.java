package coldfusion.compiler;

/**
 * Utility class to work with tokens.
 * 
 */
public class TokenUtil {
    /**
     * Returns a copy of the source token.
     * 
     * @param src
     *            source token
     * @return copy of the source token
     */
    public static Token copyToken(Token src) {
        // Shallow copy: next and specialToken stay shared with src. Changing image or positions on
        // the copy leaves src untouched.
        Token result;

        result = new Token();
        result.kind = src.kind;
        result.image = src.image;
        result.beginLine = src.beginLine;
        result.beginColumn = src.beginColumn;
        result.endLine = src.endLine;
        result.endColumn = src.endColumn;
        result.next = src.next;
        result.specialToken = src.specialToken;
        return result;
    }
}
