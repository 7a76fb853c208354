// Stand-in for the CFML compiler's generated token: its kind, text and position.
package coldfusion.compiler;

public class Token {
   public int kind;
   public String image;
   public int beginLine;
   public int beginColumn;
   public int endLine;
   public int endColumn;
   public Token next;
   public Token specialToken;

   public String toString() {
      return image;
   }
}
