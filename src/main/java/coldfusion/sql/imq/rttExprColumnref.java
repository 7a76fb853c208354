/*
 * Represents a reference to a table column inside a query expression, resolved to a table id and a
 * one-based column id. validate looks the column up in the table list and takes its SQL type from
 * the table metadata. evaluate then reads the value from the current row of that table. For
 * HAVING, the reference can instead be rebound to a SELECT-list result column, after which it
 * reads from table 0 at that column's position.
 */
package coldfusion.sql.imq;

import coldfusion.sql.QueryTable;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class rttExprColumnref extends rttExpr
{
	private String tableName;		// User provided table name such as MyTable.MyCol
	private String colName;			// User provided column name
	private QueryTable table;		// QueryTable instance of the referred column
	private int tableId;			// Table id of the referred column
	private int colId;				// Column id of the referred column (one-based)
	/**
	 * Read once when the class loads; Boolean.getBoolean is true only when the system property
	 * equals "true", ignoring case.
	 */
	private static final boolean trimDbResult = Boolean.getBoolean("coldfusion.trim.dbresult");
	rttExprColumnref(String tblname, String colname)
	{
		tableName = tblname;
		colName = colname;
		table = null;
		tableId = -1;
		colId = 0;
	}

	// creates a column reference bound to an existing QueryTable
	
	public rttExprColumnref(String tblname, String colname, QueryTable t, int tId, int colid)
	{
		tableName = tblname;
		colName = colname;
		table = t;
		tableId = tId;
		colId = colid;
	}

	String getName()
	{
		return colName;
	}

	boolean getCase()
	{
		// Needs table to be set by validate or by the binding constructor; a metadata error is
		// reported as case-insensitive.
		try
		{
			return table.getMetaData().isCaseSensitive(colId);
		} catch (SQLException se)
		{
			return false;
		}
	}

	Object getValue()
	{
		return resultObj;
	}

	String getTableName()
	{
		return tableName;
	}

	String getColumnName()
	{
		return colName;
	}

	int getJavaType()
	{
		return javaType;
	}

	int getSqlType()
	{
		return sqlType;
	}

	Object getResult()
	{
		return resultObj;
	}

	boolean hasAggrExpr()
	{
		return false;
	}

	String getQualifiedColumnName()
	{
		if (tableName != null)
			return(tableName+"."+colName);
		else
			return(colName);
	}

	int getTableId()
	{
		return tableId;
	}

	int getColumnId()
	{
		return colId;
	}

	void evaluate(TableListIterator tblListIter) throws imqException
	{
		Row currRow = tblListIter.getCurrentRow(tableId);
		resultObj = evaluateInternal(currRow);
	}

	private Object evaluateInternal(Row currRow)
	{
		// colId is one-based while Row columns are read zero-based, so column 1 is read at index
		// 0.
		Object value = currRow.getColumn(colId-1);
		// optionally trim string values read from the database
		if (trimDbResult && javaType == 9 && value instanceof String)
		{
			value = ((String)value).trim();
		}
		
		return value;
	}

	void validate(TableList tableList) throws imqException
	{
		String qualColName = null;
		String msg = null;
		if (tableName != null)
		{
			tableId = tableList.getTableIdByTableName(tableName);
			qualColName = tableName+"."+colName;
			if (tableId == -1)
				throw new imqException(new ImqNotInTableListException(qualColName));
			else
			{
				table = tableList.getQueryTable(tableId);
				// findColumn returns 0 when the column is absent, and the next line turns that
				// into an error.
				colId = table.findColumn(colName); //QueryTable returns column index
				if (colId == 0)
					throw new imqException(new ImqColumnNotInTableException(qualColName, tableName));
			}
		} else	// table name is not given
		{
			tableId = tableList.getTableIdByColName(colName);
			qualColName = colName;
			if (tableId == -1)
				throw new imqException(new ImqColumnNotInTablesException(qualColName));
			else
			{
				table = tableList.getQueryTable(tableId);
				// Filling in the table name lets later GROUP BY matching and qualified names use
				// the table that was found by column name.
				tableName = tableList.getTableName(tableId);
				colId = table.findColumn(colName);
			}
		}

		// Now meta data is accessible
		ResultSetMetaData metadata = table.getMetaData();
		try
		{
			// With no metadata, metaDataKnown and both types are left as they were.
			if (metadata != null)
			{
				metaDataKnown = true;
				sqlType = metadata.getColumnType(colId);
				javaType = SqlToJavaMapping(sqlType);
			}
		} catch (SQLException se)
		{
			msg = "Failed to get meta_data for column"+tableName+"."+colName+" .";
			imqException imqe = new imqException(msg);
			imqe.setNextException(se);
			throw imqe;
		}
	}//end of method

	void validateGroupBy(rttSelectExprSpec selectSpec)  throws imqException
	{
		rttResultcolumnref foundColRef = null;

		GroupByColumnList groupByList = selectSpec.getGroupByList();
		// A plain column in a grouped SELECT list must appear in GROUP BY; a query with no GROUP
		// BY list at all is also rejected.
		if(groupByList == null)
			throw new imqException(new ImqInvalidGroupbyColumnNoGrpException(getQualifiedColumnName(), "SELECT list"));

		foundColRef = groupByList.findByColumnName(this.tableName, this.colName);
		if (foundColRef == null)
			throw new imqException(new ImqInvalidGroupbyColumnException(getQualifiedColumnName(), "SELECT list"));
	}

	private void setHavingParams(ExprColumn exprCol)
	{
		exprColumn = exprCol;
		exprColumn.addUse(ExprColumn.HAVING);
		sqlType = exprColumn.getExpr().getSqlType();
		javaType = exprColumn.getExpr().getJavaType();
		metaDataKnown = exprColumn.getExpr().metaDataKnown;
		tableId = 0;
		// Rebinds the reference to the result row: table 0 and the one-based form of the result
		// column id, so id 2 becomes colId 3 and evaluate reads index 2.
		colId = exprColumn.getResultColumnId() + 1;
	}
	
	void validateHaving(rttSelectExprSpec selectSpec) throws imqException
	{
		rttResultcolumnref foundColRef = null;
		GroupByColumnList groupByList = selectSpec.getGroupByList();

		// make sure that IF table name is not supplied and there's an alias, use it
		if(tableName == null)
		{
			// An alias match binds directly to that SELECT column and needs no GROUP BY list.
			ExprColumn exprCol = selectSpec.getExpandedSelectList().findByAlias(colName);
			if(exprCol != null)
			{
				setHavingParams(exprCol);
				return;
			}
		}

		if(groupByList == null)
			throw new imqException(new ImqInvalidGroupbyColumnNoGrpException(getQualifiedColumnName(), "HAVING"));
			
		// Resolves the table id and name first, so the GROUP BY lookup below compares against the
		// filled-in table name.
		validate(selectSpec.getTableList());

		foundColRef = groupByList.findByColumnName(this.tableName, this.colName);
		if (foundColRef == null)
			throw new imqException(new ImqInvalidGroupbyColumnException(getQualifiedColumnName(), "HAVING"));
		else
			setHavingParams(foundColRef.getExprColumn());
	}
}
