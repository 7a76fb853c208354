/*
 * Carries a QueryTableMetaData's column details through Java serialisation. The getters and
 * setters expose each array and flag, and after deserialisation readResolve replaces this holder
 * with a QueryTableMetaData built from it.
 */
package coldfusion.runtime;

import coldfusion.sql.QueryTableMetaData;

import java.io.Serializable;

/**
 * The serialised form of a QueryTableMetaData: its arrays, read back into a live one.
 */
public class QueryTableMetaDataWrapper implements Serializable {
   /**
    * A fixed serialVersionUID keeps the stream's class check from failing after a recompile, as
    * long as the fields keep their names and types.
    */
   private static final long serialVersionUID = 1L;

   private boolean[] column_case;
   private int column_count;
   private int[] column_isNullable;
   private boolean[] column_isSearchable;
   private String[] column_label;
   private String[] column_table_names;
   private int[] column_type;
   private String[] column_type_names;
   /**
    * Typed as Object, so writing this wrapper fails unless the stored value is itself serialisable
    * or null.
    */
   private Object extendedMeta;
   private boolean predefined;

   /**
    * Java serialisation calls readResolve after reading the fields, so readObject returns the
    * QueryTableMetaData and never this wrapper; the hook is found even though it is private.
    */
   private Object readResolve() {
      return new QueryTableMetaData(this);
   }

   /**
    * These accessors store and return the arrays themselves without copying, so a change made
    * through one reference shows through the other.
    */
   public boolean[] getColumn_case() { return column_case; }
   public void setColumn_case(boolean[] v) { column_case = v; }
   public int getColumn_count() { return column_count; }
   public void setColumn_count(int v) { column_count = v; }
   public int[] getColumn_isNullable() { return column_isNullable; }
   public void setColumn_isNullable(int[] v) { column_isNullable = v; }
   public boolean[] getColumn_isSearchable() { return column_isSearchable; }
   public void setColumn_isSearchable(boolean[] v) { column_isSearchable = v; }
   public String[] getColumn_label() { return column_label; }
   public void setColumn_label(String[] v) { column_label = v; }
   public String[] getColumn_table_names() { return column_table_names; }
   public void setColumn_table_names(String[] v) { column_table_names = v; }
   public int[] getColumn_type() { return column_type; }
   public void setColumn_type(int[] v) { column_type = v; }
   public String[] getColumn_type_names() { return column_type_names; }
   public void setColumn_type_names(String[] v) { column_type_names = v; }
   public Object getExtendedMeta() { return extendedMeta; }
   public void setExtendedMeta(Object v) { extendedMeta = v; }
   public boolean isPredefined() { return predefined; }
   public void setPredefined(boolean v) { predefined = v; }
}
