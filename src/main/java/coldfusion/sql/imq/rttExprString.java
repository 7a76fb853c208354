/*
 * Holds a string value in resultObj: a constant is set once and marked as known, while a wrapped
 * expression is evaluated on each row and its value turned to text with toString, a null staying
 * null. After every evaluation, constants included, the UPPER or LOWER mode is applied, so LOWER
 * turns "AbC" into "abc".
 */
package coldfusion.sql.imq;

import java.sql.Types;

/**
 * A string expression: a string constant, or another expression (such as a column reference)
 * whose value is taken as a string.
 */
class rttExprString extends rttExpr {
   /**
    * Null for a constant; the name, case and aggregate checks then fall back to an empty string or
    * false.
    */
   private rttExpr expr;

   rttExprString() {
      javaType = 9;
      sqlType = Types.VARCHAR;
   }

   rttExprString(String constant) {
      this();
      resultObj = constant;
      // A constant needs no validation for its type to be known.
      metaDataKnown = true;
   }

   rttExprString(rttExpr expr) {
      this();
      this.expr = expr;
   }

   boolean isColumnReference() {
      return expr instanceof rttExprColumnref;
   }

   /** Applies the UPPER or LOWER mode to the value. */
   void UpperLower() {
      if (resultObj instanceof String && mode == UPPER) {
         resultObj = ((String) resultObj).toUpperCase();
      } else if (resultObj instanceof String && mode == LOWER) {
         resultObj = ((String) resultObj).toLowerCase();
      }
   }

   String getName() {
      return expr != null ? expr.getName() : "";
   }

   boolean getCase() {
      return expr != null && expr.getCase();
   }

   int getJavaType() {
      return javaType;
   }

   int getSqlType() {
      return sqlType;
   }

   Object getResult() {
      return resultObj;
   }

   boolean hasAggrExpr() {
      return expr != null && expr.hasAggrExpr();
   }

   void validate(TableList tableList) throws imqException {
      if (expr != null) {
         expr.validate(tableList);
         // Whether the type is known follows the wrapped expression, once that has been validated.
         metaDataKnown = expr.isMetaDataKnown();
      }
   }

   void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException {
      if (expr != null)
         expr.validateGroupBy(selectSpec);
   }

   void validateHaving(rttSelectExprSpec selectSpec) throws imqException {
      if (expr != null)
         expr.validateHaving(selectSpec);
   }

   void evaluate(TableListIterator tblListIter) throws imqException {
      if (expr != null) {
         expr.evaluate(tblListIter);
         Object value = expr.getResult();
         // An Integer 42 becomes "42"; any type is turned to text, so sqlType stays VARCHAR.
         resultObj = value == null ? null : value.toString();
      }
      UpperLower();
   }
}
