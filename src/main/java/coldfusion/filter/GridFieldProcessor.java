/*
 * Turns one encoded grid form field into derived form entries named after the grid and its
 * columns. decode reads the grid name from the field name and picks one of three value formats. An
 * empty value becomes an empty grid entry, and a ";"-separated column list becomes one entry per
 * column. An edit payload becomes per-column arrays of new and original values plus a parallel
 * array of row actions. Every malformed input raises CorruptGridFieldException with the field
 * name, and with the value once it has been read.
 */
package coldfusion.filter;

import coldfusion.runtime.Array;
import coldfusion.runtime.ArrayUtil;
import coldfusion.runtime.NeoException;

import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

public class GridFieldProcessor
{
	public static void decode(Map form, String fieldName)
	{
		// Names shorter than 14 characters cannot hold both the prefix and a grid name, so they
		// fail before any parsing.
		if (fieldName.length() < 14)
		{
			throw new CorruptGridFieldException(fieldName);
		}

		// The search starts at index 10, so the grid name is whatever follows the first "__" at or
		// after that position; if it is at index 14, the grid name starts at index 16.
		int formNameEnd = fieldName.indexOf("__", 10);
		if (formNameEnd == -1 || !(fieldName.length() > formNameEnd + 2) || !fieldName.substring(formNameEnd, formNameEnd+2).equals("__"))
		{
			throw new CorruptGridFieldException(fieldName);
		}

		String gridName = fieldName.substring(formNameEnd + 2);
		if (gridName.length() == 0)
		{
			throw new CorruptGridFieldException(fieldName);
		}



		String fieldValue = form.get(fieldName).toString();

		// Values fall into three cases: an edit payload, a column/data list, or an empty string;
		// any other text is corrupt.
		if (fieldValue.length() < 17 /* "__CFGRID__EDIT__=".length() */ || !fieldValue.startsWith("__CFGRID__EDIT__="))
		{
			if(fieldValue.length() < 19/* "__CFGRID__COLUMN__=".length() */ || !fieldValue.substring(0,19).equals("__CFGRID__COLUMN__="))
			{
					if(fieldValue.length() != 0)
					{
						throw new CorruptGridFieldException(fieldName, fieldValue);
					}

					FormScope.putDerivedField(form, gridName, "", "cfgrid", fieldName);
					return;
			}

			// Tokens come in pairs: "__CFGRID__COLUMN__=name" then a data token, so
			// "__CFGRID__COLUMN__=price; __CFGRID__DATA__=10" stores grid.PRICE = "10".
			StringTokenizer tokenizer = new StringTokenizer(fieldValue, ";");

			while(tokenizer.hasMoreTokens())
			{
				StringTokenizer subTokenizer = new StringTokenizer(tokenizer.nextToken(), "=");
				if (subTokenizer.countTokens() != 2 || !subTokenizer.nextToken().trim().equals("__CFGRID__COLUMN__"))
				{
					throw new CorruptGridFieldException(fieldName, fieldValue);
				}

				String columnName = subTokenizer.nextToken().toUpperCase();

				if (!tokenizer.hasMoreTokens())
				{
					throw new CorruptGridFieldException(fieldName, fieldValue);
				}

				subTokenizer = new StringTokenizer(tokenizer.nextToken(), "=");
				// StringTokenizer drops empty pieces, so a data token with nothing after "="
				// yields one token and an empty column value.
				if ( subTokenizer.countTokens() == 1)
				{
					FormScope.putDerivedField(form, gridName + "." + columnName, "", "cfgrid", fieldName);
				}
				else if (subTokenizer.nextToken().equals(" __CFGRID__DATA__"))
				{
					FormScope.putDerivedField(form, gridName + "." + columnName, subTokenizer.nextToken(), "cfgrid",
											  fieldName);
				}
				else
				{
					throw new CorruptGridFieldException(fieldName, fieldValue);
				}
			}
			return;
		}

		StringTokenizer mainTokenizer;
		// The row and column separator is "\004" when it appears anywhere in the value, otherwise
		// "\001".
		if (fieldValue.indexOf("\004") > -1)
		{
			  mainTokenizer = new StringTokenizer(fieldValue.substring(17 /* "__CFGRID__EDIT__=".length() */, fieldValue.length()), "\004");
		}
		else
		{
		 	mainTokenizer= new StringTokenizer(fieldValue.substring(17 /* "__CFGRID__EDIT__=".length() */, fieldValue.length()), "\001");
		}

		if (!mainTokenizer.hasMoreTokens())
		{
			throw new CorruptGridFieldException(fieldName, fieldValue);
		}
		// The first token is the column count; a non-numeric count throws NumberFormatException
		// rather than the corrupt-field exception.
		int columnCount = Integer.parseInt(mainTokenizer.nextToken());

		// There must be more tokens than columns, to cover the column definitions and the one
		// skipped token; with 2 columns at least 3 must remain, and zero rows are allowed.
		if (mainTokenizer.countTokens() <= columnCount)
		{
			throw new CorruptGridFieldException(fieldName, fieldValue);
		}

		String[] columnNames = new String[columnCount];
		boolean[] columnEditable = new boolean[columnCount];

		for (int c = 0; c < columnCount; c++)
		{
			// Each column definition is a name and a Y/N editable flag separated by "\002"; names
			// are upper-cased to form the output keys.
			StringTokenizer subTokenizer = new StringTokenizer(mainTokenizer.nextToken(), "\002");

			if (!subTokenizer.hasMoreTokens())
			{
				throw new CorruptGridFieldException(fieldName, fieldValue);
			}

			columnNames[c] = subTokenizer.nextToken().toUpperCase();

			if (!subTokenizer.hasMoreTokens())
			{
				throw new CorruptGridFieldException(fieldName, fieldValue);
			}

			String editable = subTokenizer.nextToken();
			if (editable.equals("Y"))
			{
				columnEditable[c] = true;
			}
			else if (editable.equals("N"))
			{
				columnEditable[c] = false;
			}
			else
			{
				throw new CorruptGridFieldException(fieldName, fieldValue);
			}
		}

		// Skip the token following the column definitions
		mainTokenizer.nextToken();

		// Each row appends exactly one entry to actions and to every column array, so index i in
		// any of them refers to the same row.
		Array actions = new Array();
		ArrayList newColumns = new ArrayList(columnCount);
		ArrayList oldColumns = new ArrayList(columnCount);

		for (int c = 0; c < columnCount; c++)
		{
			newColumns.add(new Array());
			oldColumns.add(new Array());
		}

		while (mainTokenizer.hasMoreTokens())
		{
			StringTokenizer subTokenizer = new StringTokenizer(mainTokenizer.nextToken(), "\002");
			if (!subTokenizer.hasMoreTokens())
			{
				throw new CorruptGridFieldException(fieldName, fieldValue);
			}

			String action = subTokenizer.nextToken();
		    ArrayUtil.ArrayAppend(actions, action);

			// Update rows carry a new value per column, then an old value only for editable
			// columns; with A editable and B not, "U\002a1\002a0\002b" gives A new a1, old a0, and
			// B new and old both b.
			if (action.equals("U"))
			{
				for (int c = 0; c < columnCount; c++)
				{
					if (!subTokenizer.hasMoreTokens())
					{
						throw new CorruptGridFieldException(fieldName, fieldValue);
					}
					// first token = new value
					String value = subTokenizer.nextToken();
					// "\003" marks an empty value, since StringTokenizer never returns empty
					// tokens.
					if (value.equals("\003"))
					{
						value = "";
					}
					ArrayUtil.ArrayAppend((Array)newColumns.get(c), value);

					if (columnEditable[c])
					{
						if (!subTokenizer.hasMoreTokens())
						{
							throw new CorruptGridFieldException(fieldName, fieldValue);
						}
						// next token = old value
						value = subTokenizer.nextToken();
						if (value.equals("\003"))
						{
							value = "";
						}
					}

					ArrayUtil.ArrayAppend((Array)oldColumns.get(c), value);
				}
			}
			else if (action.equals("I"))
			{
				// Insert rows carry values only for editable columns; other columns and all
				// originals are stored as empty strings.
				for (int c = 0; c < columnCount; c++)
				{
					String value;
					if (columnEditable[c])
					{
						if (!subTokenizer.hasMoreTokens())
						{
							throw new CorruptGridFieldException(fieldName, fieldValue);
						}
						value = subTokenizer.nextToken();
						if (value.equals("\003"))
						{
							value = "";
						}
					}
					else
					{
						value = "";
					}

					ArrayUtil.ArrayAppend((Array)newColumns.get(c), value);
					ArrayUtil.ArrayAppend((Array)oldColumns.get(c), "");
				}
			}
			else if (action.equals("D"))
			{
				// Delete rows must hold exactly one old value per column; their new values are all
				// empty.
				if (subTokenizer.countTokens() != columnCount)
				{
					throw new CorruptGridFieldException(fieldName, fieldValue);
				}

				for (int c = 0; c < columnCount; c++)
				{
					ArrayUtil.ArrayAppend((Array)newColumns.get(c), "");
					// next token = old value
					String value = subTokenizer.nextToken();
					if (value.equals("\003"))
					{
						value = "";
					}
					ArrayUtil.ArrayAppend((Array)oldColumns.get(c), value);
				}
			}
		}

		// Results are stored as grid.COLUMN for new values and grid.ORIGINAL.COLUMN for old
		// values, each an array indexed by row.
		for (int c = 0; c < columnCount; c++)
		{
			FormScope.putDerivedField(form, gridName + "." + columnNames[c], newColumns.get(c),
									  "cfgrid", fieldName);

			FormScope.putDerivedField(form, gridName + ".ORIGINAL." + columnNames[c], oldColumns.get(c),
									  "cfgrid", fieldName);
		}


		FormScope.putDerivedField(form, gridName + ".ROWSTATUS.ACTION", actions, "cfgrid", fieldName);
	}

	/**
	 * Raised for any malformed grid field; fieldValue stays null when only the field name was
	 * found corrupt.
	 */
	public static class CorruptGridFieldException extends NeoException
	{
		public String fieldName;
		public String fieldValue;

		public CorruptGridFieldException(String fieldName, String fieldValue)
		{
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
		}

		public CorruptGridFieldException(String fieldName)
		{
			this(fieldName, null);
		}
	}
}
