package coldfusion.compiler;

import java.io.IOException;

public class StringCharStream implements CharStream
{
	String sourceString;
	int lastPosition;
	int beginTokenPos;
	int currentPosition;

	public 
	StringCharStream(String src) {
		sourceString = src;
		currentPosition = 0;
		// For an empty string this is -1, so the first readChar already throws.
		lastPosition = src.length() - 1;
	}
	
	public char
	readChar() throws IOException {
		char result;
		if (currentPosition > lastPosition) {
			// Running past the end is reported as an IOException, which is how the token manager
			// learns that input has ended.
			throw new IOException("eof");
		}
		result = sourceString.charAt(currentPosition);
		currentPosition++;
		return result;
	}
	
	public int
	getEndColumn() {
		return currentPosition;
	}
	
	public int
	getEndLine() {
		return 1;
	}
	
	public int
	getBeginColumn() {
		// Positions are 0-based but columns are 1-based: after BeginToken reads 'a' from "abc",
		// begin column is 1 and getEndColumn is also 1.
		return beginTokenPos + 1;
	}
	
	public int
	getBeginLine() {
		return 1;
	}
	
	public void
	backup(int amount) {
		currentPosition -= amount;
	}
	
	public char
	BeginToken() throws IOException {
		char result;
		beginTokenPos = currentPosition;
		result = readChar();
		return result;
	}
	
	public String
	GetImage() {
		return sourceString.substring(beginTokenPos, currentPosition);
	}
	
	public char[]
	GetSuffix(int len) {
		int i;
		char[] result = new char[len];
		for (i = 0; i < len; i++) {
			// Copies the len characters just before the cursor, so len larger than the cursor
			// position fails with an index exception.
			result[i] = sourceString.charAt((currentPosition - (len - i)));
		}
		return result;
	}
	
	public void
	Done() {
	}

	public void
	setTrackLineColumn(boolean trackLineColumn) {
	}
	
	public boolean
	getTrackLineColumn() {
		return false;
	}

    public int getTabSize()
    {
        return 8;
    }

    public void setTabSize(int size)
    {
    }
    
    public int
    getLine() {
    	return 1;
    }
    
    public int
    getColumn() {
    	return currentPosition;
    }
}
