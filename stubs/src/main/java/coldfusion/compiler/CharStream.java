// Stand-in for the CFML compiler's generated character stream interface (the parser generator's
// CharStream): the stream a token manager reads.
package coldfusion.compiler;

import java.io.IOException;

public interface CharStream {
   char readChar() throws IOException;

   int getEndColumn();

   int getEndLine();

   int getBeginColumn();

   int getBeginLine();

   void backup(int amount);

   char BeginToken() throws IOException;

   String GetImage();

   char[] GetSuffix(int len);

   void Done();

   void setTrackLineColumn(boolean trackLineColumn);

   boolean getTrackLineColumn();

   int getTabSize();

   void setTabSize(int size);

   int getLine();

   int getColumn();
}
