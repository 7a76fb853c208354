package coldfusion.sql.imq;

class rttExprCondOr extends rttExprCond {
   rttExprCond left, right;

   rttExprCondOr(rttExprCond left, rttExprCond right) {
      this.left = left;
      this.right = right;
   }

   void validate(TableList tableList) throws imqException {
      // Both sides are validated, although evaluation may skip the right side.
      left.validate(tableList);
      right.validate(tableList);
   }

   /** The right side is not evaluated when the left is true. */
   void evaluate(TableListIterator tblListIter) throws imqException {
      left.evaluate(tblListIter);
      result = left.booleanValue();
      if (!result) {
         right.evaluate(tblListIter);
         result = right.booleanValue();
      }
   }

   /** An OR cannot drive a join by itself. */
   boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond) {
      // Returning false for the whole OR means neither side's hook is called.
      return false;
   }
}
