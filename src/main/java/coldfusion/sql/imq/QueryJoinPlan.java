package coldfusion.sql.imq;

/**
 * The plan for joining the tables of a FROM clause, which the conditions' optimize hooks inform.
 */
class QueryJoinPlan {
}
