package coldfusion.sql.imq;

/**
 * The parts of a SELECT that its expressions are checked against.
 */
class rttSelectExprSpec {
   private final TableList tableList;
   /**
    * HAVING looks up aliases in this list before it tries table columns.
    */
   private final SelectColumnList expandedSelectList;
   private final GroupByColumnList groupByList;

   /**
    * All three are held as given; groupByList may be null.
    */
   rttSelectExprSpec(TableList tableList, SelectColumnList expandedSelectList, GroupByColumnList groupByList) {
      this.tableList = tableList;
      this.expandedSelectList = expandedSelectList;
      this.groupByList = groupByList;
   }

   TableList getTableList() {
      return tableList;
   }

   SelectColumnList getExpandedSelectList() {
      return expandedSelectList;
   }

   /** Null when the SELECT has no GROUP BY. */
   GroupByColumnList getGroupByList() {
      return groupByList;
   }
}
