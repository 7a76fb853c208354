package coldfusion.sql.imq;

import java.sql.Types;

/**
 * A node of a query-of-queries expression tree: validated against the tables of the FROM clause,
 * then evaluated row by row, leaving its value in resultObj.
 */
abstract class rttExpr {
   static final int UPPER = 1;
   static final int LOWER = 2;

   /**
    * Holds the value from the latest evaluate call only.
    */
   Object resultObj;
   int javaType;
   int sqlType;
   /**
    * While false, sqlType and javaType have not been taken from column metadata.
    */
   boolean metaDataKnown;
   ExprColumn exprColumn;
   /**
    * 0 until setMode is called, meaning no case change.
    */
   int mode;

   void setExprColumn(ExprColumn column) {
      exprColumn = column;
   }

   abstract String getName();

   abstract boolean getCase();

   abstract int getJavaType();

   abstract int getSqlType();

   abstract Object getResult();

   abstract boolean hasAggrExpr();

   abstract void validate(TableList tableList) throws imqException;

   abstract void evaluate(TableListIterator tblListIter) throws imqException;

   /** Checks the expression in a grouped SELECT list; an expression without columns passes. */
   void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException {
   }

   /** Checks the expression in a HAVING clause; an expression without columns passes. */
   void validateHaving(rttSelectExprSpec selectSpec) throws imqException {
   }

   /** The Java type code of a java.sql.Types code: 9 String, 11 Boolean, 7 number, 10 date. */
   int SqlToJavaMapping(int type) {
      // Every code not listed, including CHAR and VARCHAR, maps to 9 (String).
      switch (type) {
         case Types.BIT: case Types.BOOLEAN:
            return 11;
         case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
         case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
            return 7;
         case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
            return 10;
         default:
            return 9;
      }
   }

   boolean isMetaDataKnown() {
      return metaDataKnown;
   }

   void setMetaDataKnown(boolean known) {
      metaDataKnown = known;
   }

   /** UPPER or LOWER: the case the string value is turned to; 0 leaves it. */
   void setMode(int mode) {
      this.mode = mode;
   }
}
