/*
 * Wraps a token manager started on a plain string in the variable-name lexical state and hands its
 * tokens on one at a time. A name token that does not start with a dot is cut at dots: "a.b" comes
 * out as copies of that token with images "a", ".", "b", each keeping the original token's other
 * fields.
 */
package coldfusion.compiler;

import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

import java.util.StringTokenizer;

public class UndottedCFMLLexer {

	/**
	 * Holds the name token being split and the tokenizer over its image; while pieces remain, they
	 * are served before the wrapped lexer is asked again.
	 */
	private cfml40TokenManager wrappedLex;
	private Token dottedToken;
	private StringTokenizer dotTokenizer;
	
	public
	UndottedCFMLLexer(String expr) {
		CharStream nextStream;
		nextStream = new StringCharStream(expr);
		// lexical state 2: variable names
		this.wrappedLex = new cfml40TokenManager(nextStream, 2);
		dottedToken = null;
		dotTokenizer = null;
	}
	
	public Token getNextToken() {
		Token result = null;
		
		if ((this.dotTokenizer != null) && (this.dotTokenizer.countTokens() > 0)) {
			try {
				result = TokenUtil.copyToken(dottedToken);
				// The tokenizer returns delimiters too, so dots come out as tokens of their own.
				result.image = dotTokenizer.nextToken();
				if (result.image.equals(".")) {
					// dot punctuation token kind
					result.kind = 122;
			}
			} catch (Exception ex) {
                DebuggingService debuggingService = ServiceFactory.getDebuggingService();
		        if(debuggingService != null) {
					ServiceFactory.getDebuggingService().getDebugger().unexpected(ex);
				}
			}
		} else {
			result = wrappedLex.getNextToken();
			
			// a variable name token containing dots is split into its parts
			if ((result.kind == 148) && (result.image.indexOf('.') != 0)) {
				this.dottedToken = result;
				this.dotTokenizer = new StringTokenizer(result.image, ".", true);
				// The first piece is taken at once through the splitting branch above.
				result = this.getNextToken();
			}
		}
		return result;
	}

}
