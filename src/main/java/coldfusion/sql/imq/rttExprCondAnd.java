package coldfusion.sql.imq;

class rttExprCondAnd extends rttExprCond {
   rttExprCond left, right;

   rttExprCondAnd(rttExprCond left, rttExprCond right) {
      this.left = left;
      this.right = right;
   }

   void validate(TableList tableList) throws imqException {
      // The left side is validated first, so its error is reported first.
      left.validate(tableList);
      right.validate(tableList);
   }

   /** The right side is not evaluated when the left is false. */
   void evaluate(TableListIterator tblListIter) throws imqException {
      left.evaluate(tblListIter);
      result = left.booleanValue();
      if (result) {
         right.evaluate(tblListIter);
         result = right.booleanValue();
      }
   }

   /** Either side may drive the join. */
   boolean optimize(QueryJoinPlan qjp, rttExprCond parentCond) {
      // The left result is stored in l before the right call, so the right hook runs even when the
      // left returns true.
      boolean l = left.optimize(qjp, this);
      return right.optimize(qjp, this) || l;
   }
}
