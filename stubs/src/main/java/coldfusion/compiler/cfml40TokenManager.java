// Stand-in for the CFML compiler's generated token manager, for expressions: names (kind 148;
// in lexical state 2, variable names, a dotted name a.b.c is one token), dots (122), numbers,
// strings and operator symbols. The end of input gives kind 0.
package coldfusion.compiler;

import java.io.IOException;

public class cfml40TokenManager {
   public static final int EOF = 0, NUMBER = 1, STRING = 2, SYMBOL = 3, DOT = 122, NAME = 148;
   private static final String PAIRS = " == != <> <= >= && || ++ -- += -= *= /= &= %= ";

   private final CharStream input;
   private final int lexState;

   public cfml40TokenManager(CharStream input, int lexState) {
      this.input = input;
      this.lexState = lexState;
   }

   public Token getNextToken() {
      char c;
      try {
         do {
            c = input.BeginToken();
         } while (Character.isWhitespace(c));
      } catch (IOException eof) {
         // This end-of-input token keeps line and column 0, whereas a JavaCC-generated token
         // manager fills its position from the input stream.
         Token t = new Token();
         t.image = "";
         return t;
      }
      final char first = c;
      int kind;
      if (Character.isJavaIdentifierStart(c)) {
         kind = NAME;
         while (more(ch -> Character.isJavaIdentifierPart(ch) || lexState == 2 && ch == '.')) {
         }
      } else if (Character.isDigit(c) || c == '.' && more(Character::isDigit)) {
         kind = NUMBER;
         while (more(ch -> Character.isDigit(ch) || ch == '.')) {
         }
      } else if (c == '"' || c == '\'') {
         kind = STRING;
         try {
            while (input.readChar() != c || more(ch -> ch == first)) {
            }
         } catch (IOException e) {
            throw new ParseException("The string starting at column " + input.getBeginColumn() + " is not closed.");
         }
      } else if (c == '.') {
         kind = DOT;
      } else {
         kind = SYMBOL;
         more(ch -> PAIRS.contains(" " + first + (char) ch + " "));
      }
      Token t = new Token();
      t.kind = kind;
      t.image = input.GetImage();
      t.beginLine = input.getBeginLine();
      t.endLine = input.getEndLine();
      t.beginColumn = input.getBeginColumn();
      t.endColumn = input.getEndColumn();
      return t;
   }

   /** Reads one more character when it fits, else leaves it. */
   private boolean more(java.util.function.IntPredicate fits) {
      try {
         if (fits.test(input.readChar())) {
            return true;
         }
         input.backup(1);
      } catch (IOException eof) {
         // end of input
      }
      return false;
   }
}
