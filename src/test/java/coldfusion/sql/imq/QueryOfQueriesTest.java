/*
 * Tests the in-memory query engine against a small four-row table registered under the name q.
 * Each select list and where clause is an expression tree built with the statically imported
 * helpers: column, string, like, and, or, not and concat. Results are read back by row and column
 * index. The like cases cover wildcards, escapes, bracket classes and characters that stay
 * literal. The error cases check imqException messages and causes.
 */
package coldfusion.sql.imq;

import static coldfusion.sql.imq.QueryOfQueries.*;
import static org.junit.jupiter.api.Assertions.*;

import coldfusion.sql.QueryTable;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class QueryOfQueriesTest {
   /**
    * A fresh table is built on every call, so no test sees another's rows. The third row's city is
    * null, and the null cases aim at that row.
    */
   private static QueryTable people() {
      QueryTable q = new QueryTable(new String[] {"name", "city"});
      q.addRow(new Object[] {"Anna", "Oslo"});
      q.addRow(new Object[] {"Bob", "Athens"});
      q.addRow(new Object[] {"Azra", null});
      q.addRow(new Object[] {"Carl", "Bergen"});
      return q;
   }

   /**
    * The aliases array has one null slot per select item, so every result column keeps the name
    * the engine gives it. The first test expects the concatenation column to be called name.
    */
   private static QueryTable run(Object where, Object... select) throws SQLException {
      return new QueryOfQueries().addTable("q", people()).select(select, new String[select.length], where);
   }

   /**
    * Joins the first column of every row with commas. An empty result gives "", so a whole row set
    * compares as one string.
    */
   private static String names(QueryTable t) {
      StringBuilder b = new StringBuilder();
      for (int r = 0; r < t.getRowCount(); r++)
         b.append(r == 0 ? "" : ",").append(t.getRow(r)[0]);
      return b.toString();
   }

   @Test
   void whereWithLikeAndOrNotAndConcatenation() throws SQLException {
      // SELECT name, name || '-' || city FROM q
      // WHERE (name LIKE 'A%' OR city LIKE 'A%') AND NOT name LIKE '%z%'
      Object where = and(or(like(column("name"), string("A%"), false, '\\'),
                            like(column("q.city"), string("A%"), false, '\\')),
                         not(like(column("name"), string("%z%"), false, '\\')));
      QueryTable t = run(where, column("name"), concat(concat(column("name"), string("-")), column("city")));
      // Traced: Anna starts with A and has no z, so it is kept. Bob's city starts with A, so it is
      // kept. Azra has a z and is dropped by NOT. Carl matches neither side of the OR.
      assertEquals("Anna,Bob", names(t));
      assertEquals("Anna-Oslo", t.getRow(0)[1]);
      assertEquals("Bob-Athens", t.getRow(1)[1]);
      assertEquals("name", t.getColumnName(1));
   }

   /**
    * Wraps one value in a one-column table, so a pattern check reduces to whether the like
    * condition keeps that single row.
    */
   private static boolean matches(String value, String pattern, char escape) throws SQLException {
      QueryTable q = new QueryTable(new String[] {"v"});
      q.addRow(new Object[] {value});
      Object where = like(column("v"), string(pattern), false, escape);
      return new QueryOfQueries().addTable("q", q).select(new Object[] {column("v")}, new String[1], where)
            .getRowCount() == 1;
   }

   /**
    * Each row reads value, pattern, escape and expected, split on semicolons. With escape '.',
    * "a..b" matches "a.b" literally. Outside brackets, ^, ( and + are literal. A doubled quote
    * matches one quote. Empty brackets match no character, so "a0b" fails.
    */
   @ParameterizedTest
   @CsvSource(delimiter = ';', value = {
         "abc; a%; \\; true", "abc; a_c; \\; true", "a%b; a\\%b; \\; true", "a.b; a..b; .; true",
         "bat; [bc]at; \\; true", "rat; [^bc]at; \\; true", "a^b; a^b; \\; true", "a(b)+; a(b)+; \\; true",
         "a0b; a[]b; \\; false", "it's; it''s; \\; true", "it's me; it's%; \\; true"})
   void likePatterns(String value, String pattern, char escape, boolean expected) throws SQLException {
      assertEquals(expected, matches(value, pattern, escape), value + " LIKE " + pattern);
   }

   @Test
   void malformedLikePatterns() {
      // An escape character followed by an ordinary character is refused, with a message naming
      // that character. A trailing escape and an unclosed bracket are refused as well, the latter
      // as malformed.
      imqException e = assertThrows(imqException.class, () -> matches("ab", "a!b", '!'));
      assertTrue(e.getMessage().contains("escape character !"), e.getMessage());
      assertThrows(imqException.class, () -> matches("ab", "a\\", '\\'));
      e = assertThrows(imqException.class, () -> matches("ab", "[a", '\\'));
      assertTrue(e.getMessage().contains("malformed"), e.getMessage());
   }

   @Test
   void columnsNotInTheTables() {
      // The failing cases are a bare unknown column, a qualified column absent from q, and a
      // column qualified by an unregistered table name. The last case shows the message also says
      // where the column sat, here the right side of LIKE.
      imqException e = assertThrows(imqException.class, () -> run(null, column("nosuch")));
      assertTrue(e.getMessage().contains("nosuch") && e.getCause() instanceof ImqColumnNotInTablesException);
      e = assertThrows(imqException.class, () -> run(null, column("q.nosuch")));
      assertTrue(e.getMessage().contains("not in table q"), e.getMessage());
      e = assertThrows(imqException.class, () -> run(null, column("x.name")));
      assertTrue(e.getMessage().contains("x.name"), e.getMessage());
      e = assertThrows(imqException.class, () -> run(like(string("a"), column("nosuch"), false, '\\'), column("name")));
      assertTrue(e.getMessage().endsWith("on the right of the LIKE condition"), e.getMessage());
   }

   @Test
   void nullsInConditionsAndConcatenation() throws SQLException {
      // Azra's city is NULL: LIKE and NOT LIKE are false, NOT (LIKE) true, and the NULL joins as ""
      assertEquals("Anna,Bob,Carl", names(run(like(column("city"), string("%"), false, '\\'), column("name"))));
      // The fourth argument true negates the match. With pattern % every non-null city matches, so
      // NOT LIKE keeps nothing. The null-city row is kept by neither form, only by NOT around
      // LIKE.
      assertEquals("", names(run(like(column("city"), string("%"), true, '\\'), column("name"))));
      assertEquals("Azra", names(run(not(like(column("city"), string("%"), false, '\\')), column("name"))));
      // Concatenating with the null city gives the name alone: "Azra" plus "" is "Azra".
      QueryTable t = run(like(column("name"), string("Az%"), false, '\\'), concat(column("name"), column("city")));
      assertEquals("Azra", t.getRow(0)[0]);
      // a column as the pattern compares values exactly
      assertEquals("", names(run(like(column("name"), column("city"), false, '\\'), column("name"))));
   }
}
