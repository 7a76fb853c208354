package coldfusion.sql.imq;

/**
 * A column of a SELECT list.
 */
abstract class SelectColumn {
}
