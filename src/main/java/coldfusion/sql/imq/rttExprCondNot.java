/*
 * Logical NOT: validation passes straight to the wrapped condition, each evaluation stores the
 * inverse of its boolean, and join planning goes to modusPonen.
 */
package coldfusion.sql.imq;

class rttExprCondNot extends rttExprCond {
   rttExprCond ExprCond;

   rttExprCondNot(rttExprCond cond) {
      ExprCond = cond;
   }

   void validate(TableList tableList) throws imqException {
      ExprCond.validate(tableList);
   }

   void evaluate(TableListIterator tblListIter) throws imqException {
      ExprCond.evaluate(tblListIter);
      result = !ExprCond.booleanValue();
   }

   boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond) {
      return modusPonen(qjp, this, ExprCond);
   }
}
