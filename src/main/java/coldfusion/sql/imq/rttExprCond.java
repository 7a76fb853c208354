/*
 * Abstract base for boolean conditions: subclasses set result, and the base supplies the boolean
 * Java type, the BIT SQL type, an empty name and defaults for join optimization.
 */
package coldfusion.sql.imq;

import java.sql.Types;

abstract class rttExprCond extends rttExpr
{
	protected boolean result;

	void evaluate(TableListIterator tblListIter) throws imqException {};

	// setup and basic evaluation
	void evaluate() {};

	boolean booleanValue() {return result;};

	// type information

	int getJavaType()
	{	
		return 11;	
	}

	int getSqlType()
	{
		return Types.BIT;
	}

	String getName()
	{
		return "";
	}

	boolean getCase()
	{
		return false;
	}

	// results
	Object getResult()
	{	
		// Boxes result on the first call and returns that same object on every later call.
		if (resultObj == null)
		{
			resultObj = (result) ? Boolean.TRUE : Boolean.FALSE;
		}
		return resultObj;
	}
	
	// other info
	boolean hasAggrExpr()
	{
		return false;
	}
	
	// for join optimization
	boolean isSimpleJoinCondition()
	{
		// By default a condition is not a simple join, has no join columns and yields 1 from
		// evaluateSimpleJoin.
		return false;
	}
	
	int[] getJoinColumnsId()
	{
		return null;
	}
		
	int evaluateSimpleJoin(TableListIterator tblListIter) throws imqException
	{
		return 1;
	}
	
	abstract boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond);
	
	/**
	parentCond.ExprCond -> ExprCond
	*/
	boolean modusPonen(QueryJoinPlan qjp, rttExprCond parentCond, rttExprCond ExprCond)
	{
		if (ExprCond instanceof rttExprCondAnd)
			return false;	// AND conditions are not optimized
		else if (ExprCond instanceof rttExprCondOr) 
		{
			// to transform A OR B into (not A) AND (not B)
			rttExprCond leftCond = new rttExprCondNot(((rttExprCondOr)ExprCond).left);
			rttExprCond rightCond = new rttExprCondNot(((rttExprCondOr)ExprCond).right);
			// By De Morgan, negating A OR B gives NOT A AND NOT B; parentCond is only a local
			// here, so the caller's reference is unchanged.
			parentCond = new rttExprCondAnd(leftCond, rightCond);
			return parentCond.optimize(qjp, parentCond);
		}
		else if (ExprCond instanceof rttExprCondNot) 
		{
			parentCond = ((rttExprCondNot)ExprCond).ExprCond;
			return parentCond.optimize(qjp, parentCond);
		}
		else
		{
			return ExprCond.optimize(qjp, ExprCond);
		}
	}
}
