/*
 * Wraps one SELECT-list expression as a result column that carries its alias, result column id,
 * metadata and the clauses that use it. validate binds the expression to the tables, appends the
 * column to the expanded list and fills the metadata from the expression. evaluate then either
 * computes the expression or reads the value from the already computed result row.
 */
package coldfusion.sql.imq;

final class ExprColumn extends SelectColumn
{
	/**
	 * Bit flags for colUse; addUse ORs them together so one column can serve several clauses at
	 * once.
	 */
	static final char RESULT = 0x01;
	static final char GROUPBY = 0x02;
	static final char ORDERBY = 0x04;
	static final char HAVING = 0x08;
	
	private String aliasName = null;
	private rttExpr expr = null;
	private ColumnMetaData metaData;
	private int rsColId;
	private int colUse;
	
	ExprColumn(rttExpr expression, char columnUse)
	{
		expr = expression;
		expr.setExprColumn(this);
		aliasName = null;
		metaData = new ColumnMetaData(expression);
		this.colUse = columnUse;
	}

	ExprColumn(rttExpr expression, String alias, char columnUse)
	{
		expr = expression;
		expr.setExprColumn(this);
		aliasName = alias;
		metaData = new ColumnMetaData(expression);
		this.colUse = columnUse;
	}
	
	String getAliasName()
	{
		return aliasName;
	}

	void setMetaData(ColumnMetaData colMetaData)
	{
		this.metaData = colMetaData;
	}
	
	ColumnMetaData getMetaData()
	{
		return metaData;
	}
	
	int getResultColumnId()
	{
		return rsColId;
	}
	void setResultColumnId(int colId)
	{
		rsColId = colId;
	}
	void addUse(char columnUse)
	{
		colUse = colUse | columnUse;
	}
	/**
	 * True only when no flag other than RESULT is set: for RESULT|HAVING, 0x09|0x01 is 0x09, not
	 * 0x01, so the answer is false.
	 */
	boolean isResultColumnOnly()
	{
		return (colUse|RESULT) == RESULT ? true : false;
	}
	boolean hasAggrExpr()
	{
		return expr.hasAggrExpr();
	}
	rttExpr getExpr()
	{
		return expr;
	}

	String getName()
	{
		String name = "";
		if(aliasName != null)
			name = aliasName;
		else if(expr != null)
			name = expr.getName();
		// Falls back to a positional name when neither the alias nor the expression gives one, so
		// rsColId 3 yields Column_3.
		if(name == "")
			name = "Column_" + String.valueOf(rsColId);
		return name;
	}

	int getType()
	{
		return metaData.colType;
	}

	void validate(SelectColumnList expandedList, TableList tableList) throws imqException
	{
		// Validation runs first so that the expression's Java and SQL types are known for the type
		// check and the metadata below.
		expr.validate(tableList);

		// cannot support Character data types with the arithmetic operators
		if ((expr instanceof rttExprNum) && expr.getJavaType() == 9)
			expr = ((rttExprNum)expr).asRttExprString();

		expandedList.addColumn(this);

		metaData.colName       = getName();
		metaData.colCase       = expr.getCase();
		metaData.colType       = expr.getSqlType();
	}

	void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
	{
		// if expr is not aggregated, check if it is a matching alias
		GroupByColumnList groupByList = selectSpec.getGroupByList();
		// An alias named in GROUP BY binds that entry to this column's result id instead of
		// checking the expression itself.
		if(groupByList != null && !expr.hasAggrExpr() && aliasName != null)
		{
			rttResultcolumnref colref = groupByList.findByAlias(aliasName);
			if(colref != null)
			{
				colref.setResultColumnId(rsColId);
				colref.setExprColumn(this);
				return;
			}
		}
		expr.validateGroupBy(selectSpec);
	}

	Object evaluate(TableListIterator tblListIter) throws imqException
	{
		// in evaluation mode 1 the value is read from the already computed result row
		if (tblListIter.getEvaluationMode() == 1)
			return tblListIter.getCurrentRow(0).getColumn(rsColId);
		else
		{
			expr.evaluate(tblListIter);
			return expr.getResult();
		}
	}
}
