package coldfusion.sql.imq;

import java.sql.Types;

class rttExprStringConcat extends rttExprString
{
	/**
	 * The result is always VARCHAR with Java type 9, whatever the operand types.
	 */
	rttExprString Le, Re; 

	rttExprStringConcat(rttExprString leftExpr, rttExprString rightExpr)
	{
		Le = leftExpr;
		Re = rightExpr;
		javaType = 9;
		sqlType = Types.VARCHAR;
	}
	boolean hasAggrExpr()
	{
		return Le.hasAggrExpr() || Re.hasAggrExpr();
	}
	void validate(TableList tableList) throws imqException
	{
		Le.validate(tableList);
		Re.validate(tableList);
	}
	void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
	{
		Le.validateGroupBy(selectSpec);
		Re.validateGroupBy(selectSpec);
	}
	void validateHaving(rttSelectExprSpec selectSpec) throws imqException
	{
		Le.validateHaving(selectSpec);
		Re.validateHaving(selectSpec);
	}

	/* 
	A NULL value is treated as an empty string. All of the following expressions return 
	the value A: 
	"A" & "" 
	"" & "A" 
	"A" & NULL 
	NULL & "A" 
	*/
	private static String nullToEmpty(Object s)
	{
		return (s == null) ? "" : String.valueOf(s);
	}
	
	private void setResultMetaData()
	{
		// Metadata counts as known only when both operands' metadata is known; it is never reset
		// to false here.
		if((Le.isMetaDataKnown() == true) && (Re.isMetaDataKnown() == true))
		{
			setMetaDataKnown(true);
		}
		sqlType = Types.VARCHAR;
		javaType = 9;
	}// end of method
	
	void evaluate(TableListIterator tblListIter) throws imqException
	{
		Le.evaluate(tblListIter);
		Re.evaluate(tblListIter);
		resultObj = nullToEmpty(Le.getResult()) + nullToEmpty(Re.getResult());
		// Case conversion runs on the joined string, after null operands were turned into empty
		// strings.
		UpperLower();
		setResultMetaData();
	}//end of method
	
	void setMode(int Mode)
	{
		// The mode is pushed to both operands so nested expressions evaluate the same way.
		super.setMode(Mode);
		Le.setMode(Mode);
		Re.setMode(Mode);
	}
}
