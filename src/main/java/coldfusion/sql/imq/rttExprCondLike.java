package coldfusion.sql.imq;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

class rttExprCondLike extends rttExprCond
{
	rttExprString left, right;
	boolean notLike;
	String pattern = null;		// original converted pattern
	Pattern perlPattern = null;		// Perl style regular expression pattern
	char escapeChar;

	rttExprCondLike(rttExprString LeftExpr, rttExprString RightExpr, boolean NotLike, char escape)
	{
		this.left = LeftExpr;
		this.right = RightExpr;
		this.notLike = NotLike;
		this.escapeChar = escape;
	}
	/**
	 * Turns a SQL LIKE pattern into a Perl regex: % becomes any run of characters, _ any single
	 * character, and regex metacharacters are escaped. For example a%b. becomes a[\S\s]*b\. with
	 * escape-free input.
	 */
	private String translateSqlPattern(String patternStr) throws imqException
	{
		StringBuilder newPattern = new StringBuilder(200);
		boolean insideParen = false;
		for ( int i = 0; i < patternStr.length(); i++ )
		{
			if ( patternStr.charAt( i ) == escapeChar) 
			{
				// The escape character must be followed by %, _ or itself, else the pattern is
				// rejected.
				if( i + 1 < patternStr.length() && (patternStr.charAt( i + 1 ) == '%'
					|| patternStr.charAt( i + 1 ) == '_' 
					|| patternStr.charAt(i+1) == escapeChar ) )
				{
					// the next character is '%' or '_' or escapeCharacter, process the escape sequence
					if ( "\\|.?*+^$(){}[]".indexOf( patternStr.charAt( i + 1 ) ) >= 0 )
						newPattern.append('\\');
					newPattern.append( patternStr.charAt( i + 1 ) );
					i++;
				}
				else
				{
					throw new imqException(new ImqInvalidEscapeSequenceException(escapeChar));
				}
			}
			else
			{
				// process special Perl characters:
				// | . ? * + ^ $ ( ) { } \ [ ]
				switch ( patternStr.charAt(i) )
				{
				case '|':
				case '.':
				case '?':
				case '*':
				case '+':
				case '$':
				case '(':
				case ')':
				case '{':
				case '}':
				case '\\':
					// escape the special character
					newPattern.append('\\');
					newPattern.append(patternStr.charAt(i));
					break;

				case '^':
					// literal outside a bracket class; negates the class right after '['
					if (!insideParen)
						newPattern.append('\\');
					newPattern.append(patternStr.charAt(i));
					break;

				case '[':
					if ( i + 1 < patternStr.length() && patternStr.charAt( i + 1 ) == ']' )
					{
						newPattern.append('[');
						// an empty class: only the NUL character, which no value holds
						newPattern.append((char) 0);
						newPattern.append(']');
						i++;
						break;
					}
					insideParen = true;
					newPattern.append(patternStr.charAt(i));
					break;
					
				case ']':
					insideParen = false;
					newPattern.append(patternStr.charAt(i));
					break;
				case '%':
					// Inside a bracket class % and _ are literal characters.
					if (insideParen) 
					{
						newPattern.append(patternStr.charAt(i));
					}
					else
					{
						newPattern.append("[\\S\\s]*");
					}
					break;
				case '_':
					if (insideParen) 
					{
						newPattern.append(patternStr.charAt(i));
					}
					else
					{
						newPattern.append("[\\S\\s]");// matches any single character, including \r,\n,\t
					}
					break;
				case '\'':
					/*
					Two single quotes in the like/not like clause are replaced by a single quote per the 
					SQL standard; a single one is kept as it is.
					*/
					newPattern.append('\'');
					if(( i + 1 < patternStr.length() ) && patternStr.charAt( i + 1 ) == '\'' ) 
					{
						i++;
					}
					break;
				default:
					newPattern.append(patternStr.charAt(i));
				}
			}
		}
		return( newPattern.toString() );
	}
	
	private void validateLikePattern(String patternStr) throws imqException
	{
		// the original pattern is converted.
		pattern = translateSqlPattern(patternStr);
		PatternCompiler compiler = new Perl5Compiler();
		try {
			// for both non-column references and column references, validate the Perl pattern
			perlPattern = compiler.compile(pattern);
		} catch (MalformedPatternException mpe) {
			throw new imqException(new ImqMalformedLikeCondPatternException());
		}
	}

	void validate(TableList tableList) throws imqException
	{
		try 
		{
			left.validate(tableList);
		} catch(imqException le)
		{
			throw new imqException(le.getMessage()+"on the left of the LIKE condition");
		}
		try
		{
			right.validate(tableList);
		} catch (imqException re)
		{
			throw new imqException(re.getMessage()+"on the right of the LIKE condition");
		}
	}
	
	void validateHaving(rttSelectExprSpec selectSpec) throws imqException
	{
		left.validateHaving(selectSpec);
		right.validateHaving(selectSpec);
	}
	

	void evaluate(TableListIterator tblListIter) throws imqException
	{
		left.evaluate(tblListIter);
		right.evaluate(tblListIter);
		// check if either of the operand is NULL - if so then result is false
		String leftStr = (String)left.getResult();
		String rightStr = (String)right.getResult();
		if(leftStr != null && rightStr != null)
		{
			// When the pattern side is a column, values are compared by exact equality, not
			// pattern matching.
			if(right.isColumnReference())
			{
				result = leftStr.equals(rightStr);
			}
			else
			{
				// the pattern is translated and compiled on every evaluation
				validateLikePattern(rightStr);
				if(leftStr != null)
				{
					PatternMatcher matcher = new Perl5Matcher();
					// matches requires the whole string to match, so the pattern is implicitly
					// anchored at both ends.
					result = matcher.matches(leftStr, perlPattern);
				}
			}
		}
		else
			result = false;
			
		// NOT LIKE negates only a comparison of two values: a NULL operand gives false either way.
		if (notLike && leftStr != null && rightStr != null)
			result = !result;
	}//end evaluate

	boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond)
	{
		return true;
	}
}
