/*
 * Holds per-column JDBC-style metadata in parallel arrays (labels, case flags, types, type names,
 * plus optional searchable, nullable and table-name arrays), each indexed by column number minus
 * one. It is filled by one of several constructors that read a CFX query, a column-listing result
 * set, driver metadata, another instance, a QueryTable's data, bare names, explicit type arrays or
 * a serialization wrapper. The type arrays may be null or shorter than column_count;
 * InferMetaDataTypes and addColumnType grow them, and addColumnType always writes the last column,
 * so it is meant to follow addColumnName. The predefined flag tells resetTypes whether types came
 * from the source or were inferred. Java serialization goes out through writeReplace as a wrapper
 * and comes back through the wrapper constructor.
 */
package coldfusion.sql;

import coldfusion.runtime.Array;
import coldfusion.runtime.ArrayUtil;
import coldfusion.runtime.QueryTableMetaDataWrapper;
import coldfusion.runtime.Struct;
import coldfusion.runtime.StructUtils;
import coldfusion.sql.imq.imqTable;

import com.allaire.cfx.Query;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.jsp.tagext.Tag;

/**
 * This class supports alteration of metadata or the manufacturing of 
 * metadata from scratch. Its main use is as a place to transfer 
 * metadata among objects like CFX tags, database procedures, and query
 * objects.
 */
public class QueryTableMetaData implements ResultSetMetaData, Serializable
{  
    
    /**
   * The number of columns in this result set
   *
   * @see #getColumnCount()
   */
  protected int column_count;

  /**
   * This is an array containing the column labels. It is indexed by the number
   * of the column minus 1
   */
  protected String[] column_label;

  /**
   * This array holds whether or not each column is sensitive to
   * case in selections. It is indexed by the number of the column minus 1
   */
  protected boolean[] column_case;

  /**
   * This is an array containing the column JDBC types. It is indexed by the number
   * of the column minus 1
   */
  protected int[] column_type;

  /**
   * This is an array containing the column JDBC type Names. It is indexed by the number
   * of the column minus 1
   */
  protected String[] column_type_names;

  /**
   * This is an array containing the column table names. It is indexed by the number
   * of the column minus 1
   */
  private String[] column_table_names = null;

  /**
   * Filled only by initFromWrapper; while null, isSearchable throws UnsupportedOperationException.
   */
  private boolean[] column_isSearchable = null;
  
  /**
   * Filled only by initFromWrapper; while null, isNullable throws UnsupportedOperationException.
   */
  private int[] column_isNullable = null;
     
  /**
   * Starts true and is cleared by the QueryTable and names-only constructors and by
   * InferMetaDataTypes; while it is true, resetTypes leaves the types alone.
   */
  private boolean predefined = true;  
  
  /**
   * Because this is false, the MySQL case-sensitivity check in the ResultSetMetaData constructor
   * always runs.
   */
  private static final boolean collectAllMetaData = false;
  
  /**
   * Returned by getColumnType(column, false) when no type is stored for the column.
   */
  public static final int COLUMN_TYPE_UNDEFINED = -999;
  
  /**
   * Extra metadata carried along unchanged; the copy constructor stores a clone of the source's
   * Struct, and writeReplace passes it to the wrapper.
   */
  private Struct extendedMeta;

  /**
   * This initializes the fields
   */
  public QueryTableMetaData()
  {  }
  
  /**
   * Uses the array returned by cfx.getColumns() as the label array and rewrites blank entries in
   * it. Every type is JAVA_OBJECT, case flags stay false and type names stay null.
   */
  public QueryTableMetaData( Query cfx )
  {
    column_label = cfx.getColumns();
    column_count = column_label.length;

    column_type  = new int[column_count];
    column_case  = new boolean[column_count];
    column_type_names = new  String[column_count];
       
    // its not important to guess the types from the metadata,
    // we'll have a chance to do this if columns are added.
    for (int i = 0; i < column_count; ++i)
    {
      // Blank or null labels get a one-based placeholder; for example, an empty third label
      // becomes COMPUTED_COLUMN_3.
      if (column_label[i] == null || column_label[i].length() == 0)
        column_label[i] = "COMPUTED_COLUMN_" + (i+1);

      //note that the column_case and column_type_names value is not set.

      column_type[i] = java.sql.Types.JAVA_OBJECT;
    }

  }
  
  /**
   * Reads one column per row from a column-listing result set (COLUMN_NAME, DATA_TYPE, TYPE_NAME)
   * and consumes rs to its end. It does so only when the tag's class is exactly InsertTag or
   * UpdateTag; for any other tag every field keeps its default (count 0, arrays null). column_case
   * is never set, so isCaseSensitive throws for instances built here.
   */
  public QueryTableMetaData(ResultSet rs, Tag tag) throws SQLException
  {       
     String tagClassName = tag.getClass().getName();
     // this expects an insert/update tag
     if (tagClassName.equals ( "coldfusion.tagext.sql.InsertTag" ) || tagClassName.equals ( "coldfusion.tagext.sql.UpdateTag" ))
     {
        // Lists are used because the number of rows is not known until the result set is
        // exhausted.
        ArrayList<String> columnLabelAsList = new ArrayList ();
        ArrayList < Integer > columnTypeAsList = new ArrayList ();
        ArrayList < String > columnTypeNamesAsList = new ArrayList ();
        int columns = 0;
        while (rs.next())
        {
           columnLabelAsList.add (rs.getString ("COLUMN_NAME") );
           // Per JDBC, getInt returns 0 for a SQL NULL DATA_TYPE.
           columnTypeAsList.add ( rs.getInt ( "DATA_TYPE" ) );
           // A TYPE_NAME read that fails leaves that column's type name null.
           try {
               columnTypeNamesAsList.add(rs.getString("TYPE_NAME"));
           }catch(Exception e){
               columnTypeNamesAsList.add(null);
           }
           ++columns;
        }
        this.column_count = columns;
        // Passing a presized array makes toArray fill and return that array rather than allocate
        // another.
        this.column_label = columnLabelAsList.toArray ( new String [column_count] );
        this.column_type = new int [column_count];
        // Unboxes each Integer into the primitive type array, since a List of Integer cannot be
        // turned into an int[] by toArray.
        for(int j = 0 ; j < columnTypeAsList.size () ; j++ ){
           this.column_type[j] = columnTypeAsList.get ( j );
        }
        this.column_type_names = columnTypeNamesAsList.toArray ( new String [column_count] );
     }
  }


  /**
   * This initializes the fields based on the given metadata
   * from a JDBCODBC or cfquery.
   */
  public QueryTableMetaData(ResultSetMetaData meta) throws SQLException
  {
    // Copies label, case flag, type and type name from driver metadata, whose columns are
    // one-based, hence the i+1 calls.
    column_count = meta.getColumnCount();
    column_case = new boolean[column_count];
    column_label = new String[column_count];
    column_type = new int[column_count];    
    column_type_names = new  String[column_count];
    boolean mysql = false;
    if ( !collectAllMetaData )
    {
        // Matched by exact driver class name. Boolean.getBoolean is true only when the system
        // property equals "true" (ignoring case); in that case mysql stays false and the driver's
        // own case flags are used.
        if ( meta.getClass().getName().equals ( "com.mysql.jdbc.ResultSetMetaData" ) )
        {
            if ( !Boolean.getBoolean ( "coldfusion.mysql.enableiscasesensitive" ))
            mysql = true;
        }
    }
        
    for (int i = 0; i < column_count; ++i)
    {
      // Uses the column label (the alias), not the underlying column name.
      column_label[i] = meta.getColumnLabel(i+1);
      if (column_label[i] == null || column_label[i].length() == 0)
        column_label[i] = "COMPUTED_COLUMN_" + (i+1);
      // MySQL case sensitivity is ignored unless enabled by system property
      if ( mysql )
      {   
        column_case[i] = false;
      }
      else      
      {    
        column_case[i] = meta.isCaseSensitive(i+1);
      }
      column_type[i] = meta.getColumnType(i+1);  
      // A driver that fails getColumnTypeName leaves that column's type name null while its type
      // is still set.
      try {
            column_type_names[i] = meta.getColumnTypeName(i+1);
       }catch(Exception e){
      }
    }
  }

  /**
   * This initializes the fields based on the given metadata
   * from a JDBCODBC or cfquery. This constructor assigns the column_type to prevent
   * too lazy loading of these columns.
   */
  public QueryTableMetaData( QueryTableMetaData meta )
  {
    // Copies another instance. When the source has no type array, this copy has none either, so
    // its types stay unknown until inferred. The source must have column_case set, because
    // isCaseSensitive on it throws otherwise and that call is not inside the try.
    column_count = meta.getColumnCount();
    column_case = new boolean[column_count];
    column_label = new String[column_count];
    if (meta.column_type != null)
    {
        column_type = new int[column_count];
        column_type_names = new  String[column_count];        
    }
      
    for (int i = 0; i < column_count; ++i)
    {
      column_label[i] = meta.getColumnLabel(i+1);
      if (column_label[i] == null || column_label[i].length() == 0)
        column_label[i] = "COMPUTED_COLUMN_" + (i+1);

      column_case[i] = meta.isCaseSensitive(i+1);

      // getColumnType throws when the source's type array is shorter than its column count, and
      // getColumnTypeName throws when its names are null. Either failure sets the column to
      // case-insensitive VARCHAR named "java.lang.String". For example, a source with 3 labels but
      // 2 types gives column 3 VARCHAR.
      if (meta.column_type != null)
      {
        try {
            column_type[i] = meta.getColumnType(i+1);
            column_type_names[i] = meta.getColumnTypeName(i+1);
        }catch(Exception e){
            column_case[i] = false;
            column_type[i] = java.sql.Types.VARCHAR;
            column_type_names[i] = "java.lang.String";
        }

        // An "nvarchar" type name is treated as VARCHAR for the type code, but the name itself is
        // kept.
        if("nvarchar".equals (column_type_names[i]))
             column_type[i] = java.sql.Types.VARCHAR;
      }
    }

    // The stored Struct is the clone, not the source's own Struct.
    if(meta.getExtendedMetaData() != null )
         setExtendedMetaData((Struct)meta.getExtendedMetaData().clone());
  }

  /**
   * This initializes the fields based on the columns of the given query table.
   * The column types are guessed from its data.
   */
  public QueryTableMetaData( QueryTable qtbl ) throws SQLException
  {
    // Types are guessed from the table's data by zero-based column index and then named through
    // imqTable. All case flags are false, and the instance is marked as not predefined.
    column_count = qtbl.getColumnCount();

    column_label = new String[column_count];
    column_type  = new int[column_count];
    column_type_names = new  String[column_count];
    column_case  = new boolean[column_count];

    for (int i = 0; i < column_count; ++i)
    {
      column_label[i] = qtbl.getColumnName(i+1);
      if (column_label[i] == null || column_label[i].length() == 0)
        column_label[i] = "COMPUTED_COLUMN_" + (i+1);
              
      column_type[i] = qtbl.guessColumnType( i );
      column_type_names[i] = imqTable.getColumnTypeName(column_type[i]);      
      column_case[i] = false;
    }

    // the types are inferred, not predefined
    setPredefined( false );
  }
  
  /**
   * Only names are known. Types and type names stay null, so isTypeKnown() is false and
   * getColumnType throws until InferMetaDataTypes or addColumnType supplies types.
   */
  public QueryTableMetaData( String [ ] columns )
  {
    column_count = columns.length;
    column_label = new String[column_count];
    column_type = null;
    column_type_names = null;      
      
    column_case  = new boolean[column_count];
       
    // its not important to guess the types from the metadata,
    // we'll have a chance to do this if columns are added.
    for (int i = 0; i < column_count; ++i)
    {
      column_label[i] = columns[i];
      if (column_label[i] == null || column_label[i].length() == 0)
        column_label[i] = "COMPUTED_COLUMN_" + (i+1);

      column_case[i] = false;
    }
    // no types are predefined
    setPredefined( false );
  }

  /**
   * sqlColTypeNames and sqlColTypes are read at every index of columns, so each must be at least
   * columns.length long. predefined stays true because the types are given rather than guessed.
   */
  public QueryTableMetaData(String[] columns, String [] sqlColTypeNames, int [] sqlColTypes )
  {
    column_count   = columns.length;
    column_label   = new String[column_count];
    column_type = new int[column_count];
    column_type_names = new  String[column_count];
    column_case  = new boolean[column_count];

    for (int i = 0; i < column_count; ++i)
    {
      column_label[i] = columns[i];
      
      if (column_label[i] == null || column_label[i].length() == 0)
        column_label[i] = "COMPUTED_COLUMN_" + ( i + 1 );
      
      column_type[i] = sqlColTypes[i];
      column_type_names[i] = sqlColTypeNames[i];
      column_case[i] = false;
    }
  }

  public QueryTableMetaData(QueryTableMetaDataWrapper qtMetaDataWrapper){
  	initFromWrapper(qtMetaDataWrapper);
  }
  
  /**
   * Each field is taken from the matching wrapper getter, the same set of fields that writeReplace
   * puts into a wrapper, so a serialized instance comes back with the same state.
   */
  private void initFromWrapper(QueryTableMetaDataWrapper qtMetaDataWrapper){
  	column_case = qtMetaDataWrapper.getColumn_case();
  	column_count = qtMetaDataWrapper.getColumn_count();
  	column_isNullable = qtMetaDataWrapper.getColumn_isNullable();
  	column_isSearchable = qtMetaDataWrapper.getColumn_isSearchable();
  	column_label = qtMetaDataWrapper.getColumn_label() ;
  	column_table_names = qtMetaDataWrapper.getColumn_table_names();
  	column_type = qtMetaDataWrapper.getColumn_type();
  	column_type_names = qtMetaDataWrapper.getColumn_type_names() ;
  	extendedMeta = (Struct) qtMetaDataWrapper.getExtendedMeta();
  	predefined = qtMetaDataWrapper.isPredefined();
  }
  
  /**
   * Builds one Struct per column, in column order, from the result set's metadata. Because this
   * method declares no checked exceptions, any SQLException is rethrown wrapped in
   * QuerySQLException.
   */
  public static Array getQueryMetaData(ResultSet rs)
  {
      Array queryMeta = new Array();

      try {
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          Struct queryColMeta = getQueryColumnMetaData(meta, i);
          ArrayUtil.ArrayAppend(queryMeta, queryColMeta);
        }
      } catch (SQLException sqlExp) {
        throw new QuerySQLException(sqlExp);
      }

      return queryMeta;
    }


    /**
     * Name always comes from getColumnName (not the label), and its SQLException propagates.
     * TypeName and IsCaseSensitive are added only when the driver calls succeed, so a Struct may
     * hold only Name.
     */
    public static Struct getQueryColumnMetaData(ResultSetMetaData meta,int i)throws SQLException{
      Struct queryColMeta = new Struct(false);
      StructUtils.StructInsert(queryColMeta, "Name", meta.getColumnName(i), false);

        try {
            String typeName = meta.getColumnTypeName(i);
            StructUtils.StructInsert(queryColMeta, "TypeName", typeName, false);
        } catch (Exception e) {}
        try {
            boolean isCaseSensitive = meta.isCaseSensitive(i);
            StructUtils.StructInsert(queryColMeta, "IsCaseSensitive", isCaseSensitive, false);
        } catch (Exception e) {}

      return queryColMeta;
    }


  /**
   * Keeps the types already stored and guesses only the columns past the end of the type array.
   * For example, with column_type of length 2 and column_count 4, two entries are copied and
   * indexes 2 and 3 are guessed. Whenever column_type exists, column_type_names must exist and be
   * no longer than column_count, or the array copies throw.
   */
  public void InferMetaDataTypes( QueryTable qtbl ) throws SQLException
  {
    int start;
    
    if (column_type == null)
    {
        start = 0;
        column_type  = new int[column_count];
        column_type_names = new  String[column_count];      
    }
    else
    {
        start = column_type.length;
        int [] tempColType = new int [ column_count ];
        System.arraycopy( column_type, 0, tempColType, 0, column_type.length );
        column_type = tempColType;
        
        String [] tempColTypeNames = new String [ column_count ];
        System.arraycopy( column_type_names, 0, tempColTypeNames, 0, column_type_names.length );
        column_type_names = tempColTypeNames;
    }
    
    // infer types for unknown column types
    for (int i = start; i < column_count; i++)
    {
        column_type[i] = qtbl.guessColumnType( i );
        column_type_names[i] = imqTable.getColumnTypeName(column_type[i]);
    }
    
    // we have different types than predefined
    setPredefined( false );
    
  }

  /**
   * Appends a label and bumps column_count but leaves the type arrays as they are, so they fall
   * one short until addColumnType or InferMetaDataTypes fills the new column. column_label must
   * already be non-null.
   */
  public void addColumnName( String colName, boolean colCase )
  {
    column_count += 1;
    String [] tempColNames = new String [ column_count ];
    System.arraycopy( column_label, 0, tempColNames, 0, column_label.length );
    tempColNames[ column_count - 1 ] = colName;
    column_label = tempColNames;

    boolean [] tempColCase = new boolean [ column_count ];
    // When no case array exists yet, all flags become false, including the new column's, so
    // colCase is ignored in that case.
    if( column_case != null )
    {
       System.arraycopy(column_case, 0, tempColCase, 0, column_case.length );
       tempColCase[ column_count - 1 ] = colCase;
    }
    else
    {
       for(int i = 0 ; i < column_count ;i++ )
       {
           tempColCase[i] = false;
           //initialize case as false
        }
    }
    column_case = tempColCase; 
  }
  
  /**
   * colId is zero-based. For a count of 4 and colId 1, element 0 is copied, then elements 2 and 3
   * shift into positions 1 and 2. column_case must be non-null and as long as the old count.
   */
  public void deleteColumnNameAndType( int colId )
  {
      column_count -= 1;
      String [] tempColNames = new String [ column_count ];
      System.arraycopy(column_label, 0, tempColNames, 0, colId);
      
      System.arraycopy(column_label, colId + 1, tempColNames, colId, column_count - colId);
      column_label = tempColNames;
      
      boolean [] tempColCase = new boolean [ column_count ];
      System.arraycopy(column_case, 0, tempColCase, 0, colId);
      
      System.arraycopy(column_case, colId + 1, tempColCase, colId, column_count - colId);
      column_case = tempColCase;
      
      deleteColumnType( colId );
  }
  
  /**
   * Relies on column_count having already been decremented by the caller. The type arrays must
   * have covered every column before the delete, or the second copy reads past their end. Null or
   * empty type arrays are left untouched.
   */
  private void deleteColumnType( int colId )
  {
      if ( column_type != null && column_type.length > 0 )
      {
          int [] tempColType = new int [ column_count ];
          System.arraycopy(column_type, 0, tempColType, 0, colId);
          
          System.arraycopy(column_type, colId + 1, tempColType, colId, column_count - colId);
          column_type = tempColType;
      }
      
      if ( column_type_names != null && column_type_names.length > 0 )
      {
          String [] tempColTypeNames = new String [ column_count ];
          System.arraycopy(column_type_names, 0, tempColTypeNames, 0, colId);
          
          System.arraycopy(column_type_names, colId + 1, tempColTypeNames, colId, column_count - colId);
          column_type_names = tempColTypeNames;
      }
  }

  /**
   * Sets the type of the last column (index column_count - 1), matching the column just appended
   * by addColumnName.
   */
  public void addColumnType( int SqlColType )
  {
    // increase column type size for column count mismatch ...
    if (column_type == null)
    {  column_type  = new int[column_count];
       column_type_names = new  String[column_count];      
       for (int i = 0; i < column_count; i++)
       {
           column_type_names[i] = "";
           column_type[i] = -1234;
       }
    }
    // increase the type to match new columns
    else if( column_type.length < column_count )
    {
      // Growing leaves any gap between the old length and the last column at 0 and null; only the
      // final slot is assigned below.
      int [] tempColType = new int [ column_count ];
      System.arraycopy( column_type, 0, tempColType, 0, column_type.length );
      column_type = tempColType;
      
      
      String [] tempColTypeNames = new String [ column_count ];
      System.arraycopy( column_type_names, 0, tempColTypeNames, 0, column_type_names.length );
      column_type_names = tempColTypeNames;
    }
    column_type[ column_count - 1 ] = SqlColType;
    column_type_names[ column_count - 1 ] = QueryTable.getColumnTypeName(SqlColType);
  }
  
  /**
   * True once the type array covers every column; it does not check for -1234 placeholders.
   */
  public boolean isTypeKnown()
  {        
    return (column_type == null || column_type.length < column_count ) ? false : true;
  }
  
  public boolean isTypeKnown( int columnIdx )
  {        
    // columnIdx is one-based. The result is false for an index below 1, an index past the type
    // array, or a placeholder -1234 entry.
    return (column_type == null || column_type.length < columnIdx || columnIdx < 1 || column_type[ columnIdx - 1 ] == -1234 ) ? false : true;
  }

  /**
   * Reset the metadata types when they are of type other when they should not be.
   * This should only be used to propogate the server side type on to the client side.
   * This works on the assumption that the metadata is initialized in one operation.
   */
  public void resetTypes()
  {
    // Does nothing for predefined types. Otherwise it drops the whole type array when any entry is
    // -1234 or OTHER, or when its length differs from the label count, so a later
    // InferMetaDataTypes starts again from column 0. column_type_names is left as it is.
    if (predefined || null == column_type || null == column_label ) return;
    
    if ( column_type.length == column_label.length )
    {      
      for ( int colType : column_type )
      {
        if ( colType == -1234 ||  colType == java.sql.Types.OTHER )
        {  column_type = null; return; } //make sure we bail at some point
      }
    }
    else
    {  column_type = null;  }
  }
  
  private void setPredefined(boolean b)
  {
     predefined = b;
  }
   
  /**
   * These setters store the given value directly with no length checks, so the caller must keep
   * the arrays in step with column_count.
   */
  public void setColumnCount(int colCount){
      column_count = colCount;
  }
    
  public void setColumnLabel(String[] colLabel){
      column_label = colLabel;
  }

  public void setColumnCase(boolean[] colCase){
      column_case = colCase;
  }
    
  public void setColumnType(int[] colType){
      column_type = colType;
  }
    
  public void setColumnTypeNames(String[] colTypeNames){
      column_type_names = colTypeNames;
  }

 
  /***************************************************************
   *  These are the JDBC method implemented in this class
   ***************************************************************/


  public int getColumnCount()
  {
    return column_count;
  }

  public boolean isAutoIncrement(int column)
  {
    throw new UnsupportedOperationException("isAutoIncrement()");
  }

  /**
   * column is one-based, like every JDBC accessor here; a null case array throws rather than
   * yielding a default.
   */
  public boolean isCaseSensitive(int column)
  {
    if ( null != column_case )
    {
      return column_case[column - 1];
    }

    throw new UnsupportedOperationException("isCaseSensitive()");
  }

  public boolean isSearchable(int column)
  {
    if ( null != column_isSearchable )
    {
      return column_isSearchable[column - 1];
    }

    throw new UnsupportedOperationException("isSearchable()");
  }

  public boolean isCurrency(int column)
  {
    throw new UnsupportedOperationException("isCurrency()");
  }

  public int isNullable(int column)
  {
    if ( null != column_isNullable )
    {
      return column_isNullable[column - 1];
    }

    throw new UnsupportedOperationException("isNullable()");
  }

  public boolean isSigned(int column)
  {
    throw new UnsupportedOperationException("isSigned()");
  }

  public int getColumnDisplaySize(int column)
  {
    throw new UnsupportedOperationException("getColumnDisplaySize()");
  }

  /**
   * Labels and names share one array, so getColumnName returns the same value.
   */
  public String getColumnLabel(int column)
  {
    if (column_label == null){
      throw new UnsupportedOperationException("getColumnLabel()");
    }
    else{
      return column_label[column - 1];
    }

  }

  /**
   * Returns the internal array itself, so changes made by the caller alter this metadata.
   */
  public String [] getColumnLabels()
  {
    return column_label;
  }

  public String getColumnName(int column)
  {
    if( column_label == null )
    {
      throw new UnsupportedOperationException("getColumnName()");
    }
    
    return column_label[column - 1];
  }

  public int getColumnType(int column)
  {
        return getColumnType(column, true);
  }

  /**
   * A column past the type array's end yields COLUMN_TYPE_UNDEFINED, or a throw when
   * throwException is true. For example, with 2 stored types, getColumnType(3, false) returns
   * -999.
   */
  public int getColumnType(int column, boolean throwException)
  {
    if ( column_type != null && column <= column_type.length ){
      return column_type[column - 1];
    }
    else{
        if (throwException) throw new UnsupportedOperationException("getColumnType()");
    }
    return COLUMN_TYPE_UNDEFINED;
  }

  public String getColumnTypeName(int column)
  {
    if ( column_type_names != null )
    {
      return column_type_names[column - 1];
    }

    throw new UnsupportedOperationException("getColumnTypeName()");
  }


  public String getSchemaName(int column)
  {
    throw new UnsupportedOperationException("getSchemaName()");
  }

  public int getPrecision(int column)
  {
    throw new UnsupportedOperationException("getPrecision()");
  }

  public int getScale(int column)
  {
    throw new UnsupportedOperationException("getScale()");
  }

  /**
   * Table names are set only through initFromWrapper.
   */
  public String getTableName(int column) throws SQLException
  {
    if ( column_table_names != null )
    {
      return column_table_names[column - 1];
    }

    throw new UnsupportedOperationException("getTableName()");
  }

  public String getCatalogName(int column)
  {
    throw new UnsupportedOperationException("getCatalog()");
  }

  public boolean isReadOnly(int column) throws SQLException
  {
    throw new UnsupportedOperationException("isReadOnly()");
  }

  public boolean isWritable(int column)
  {
    throw new UnsupportedOperationException("isWritable()");
  }

  public boolean isDefinitelyWritable(int column)
  {
    throw new UnsupportedOperationException("isDefinitelyWritable()");
  }

  public String getColumnClassName(int column)
  {
    throw new UnsupportedOperationException("getColumnClassName()");
  }

  public void setExtendedMetaData(Struct sExtendedMeta){
      this.extendedMeta = sExtendedMeta;
  }

  public Struct getExtendedMetaData(){
      return extendedMeta;
  }
  
  /**
   * Java serialization calls writeReplace and writes the returned QueryTableMetaDataWrapper in
   * place of this object; the wrapper constructor rebuilds an instance from it.
   */
  public Object writeReplace() {
      QueryTableMetaDataWrapper qtMetadata = new QueryTableMetaDataWrapper();
      qtMetadata.setColumn_case(this.column_case);
      qtMetadata.setColumn_count(this.column_count);
      qtMetadata.setColumn_isNullable(this.column_isNullable);
      qtMetadata.setColumn_isSearchable(this.column_isSearchable);
      qtMetadata.setColumn_label(this.column_label);
      qtMetadata.setColumn_table_names(this.column_table_names);
      qtMetadata.setColumn_type(this.column_type);
      qtMetadata.setColumn_type_names(this.column_type_names);
      qtMetadata.setExtendedMeta(this.extendedMeta);
      qtMetadata.setPredefined(this.predefined);
      return qtMetadata;
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
     throw new UnsupportedOperationException("QueryTableMetaData.isWrapperFor(Class<?> iface)");
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
     throw new UnsupportedOperationException("QueryTableMetaData.unwrap(Class<T> iface)");
  }
  
}
