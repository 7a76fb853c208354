/*
 * Checks the column metadata object built three ways: from a JDBC result set, from an in-memory
 * query table whose values are inspected to guess types, and from given names and types. It also
 * checks the array of per-column structs that getQueryMetaData builds, and that the object
 * survives Java serialisation. An in-memory H2 database supplies the JDBC result.
 */
package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class QueryTableMetaDataTest {
   @Test
   void metadataOfAJdbcResultAndGetMetaData() throws Exception {
      // The cast fixes the first column's type as VARCHAR, and the other two columns get their
      // types from the literals.
      try (Connection c = DriverManager.getConnection("jdbc:h2:mem:meta");
           ResultSet rs = c.createStatement().executeQuery("SELECT CAST('a' AS VARCHAR(5)) AS name, 42 AS n, 1.5e0 AS d")) {
         QueryTableMetaData meta = new QueryTableMetaData(rs.getMetaData());
         assertEquals(3, meta.getColumnCount());
         // H2 upper-cases unquoted aliases, so the labels come back as NAME and N.
         assertEquals("NAME", meta.getColumnLabel(1));
         assertEquals(Types.VARCHAR, meta.getColumnType(1));
         // Type names are the driver's own, such as CHARACTER VARYING rather than VARCHAR.
         assertEquals("CHARACTER VARYING", meta.getColumnTypeName(1));
         assertEquals("INTEGER", meta.getColumnTypeName(2));
         assertTrue(meta.isCaseSensitive(1));
         // Precision is not supported and throws instead of returning a value.
         assertThrows(UnsupportedOperationException.class, () -> meta.getPrecision(1));

         Array info = QueryTableMetaData.getQueryMetaData(rs);
         // get(1) returns the struct for the second column, n, so this array is indexed from zero.
         Struct n = (Struct) info.get(1);
         assertEquals("N", n.get("name"));
         assertEquals("INTEGER", n.get("TYPENAME"));
         assertEquals(meta.isCaseSensitive(2), n.get("IsCaseSensitive"));
      }
   }

   @Test
   void typeNamesGuessedFromAQueryAndGiven() throws Exception {
      QueryTable q = new QueryTable(new String[] {"i", "d", "s", "b", "none"});
      q.addRow(new Object[] {1, 2, "x", true, null});
      q.addRow(new Object[] {3, 2.5, 4, false, null});
      QueryTableMetaData meta = new QueryTableMetaData(q);
      String[] names = new String[5];
      for (int i = 0; i < 5; i++)
         names[i] = meta.getColumnTypeName(i + 1);
      // Integers give INTEGER, and mixing 2 with 2.5 gives DOUBLE. Text mixed with a number gives
      // VARCHAR, booleans give BIT, and a column holding only nulls falls back to VARCHAR.
      assertArrayEquals(new String[] {"INTEGER", "DOUBLE", "VARCHAR", "BIT", "VARCHAR"}, names);
      // The table's own getMetaData agrees, reporting DOUBLE for column 2 as a JDBC type code.
      assertEquals(Types.DOUBLE, q.getMetaData().getColumnType(2));

      QueryTableMetaData given = new QueryTableMetaData(new String[] {"a", ""}, new String[] {"VARCHAR", "INTEGER"},
            new int[] {Types.VARCHAR, Types.INTEGER});
      // The empty second name is replaced by COMPUTED_COLUMN_ followed by its 1-based position.
      assertEquals("COMPUTED_COLUMN_2", given.getColumnName(2));
      // Adding a name and then a type appends a third column, whose type name is derived from the
      // TIMESTAMP code.
      given.addColumnName("when", false);
      given.addColumnType(Types.TIMESTAMP);
      assertEquals("TIMESTAMP", given.getColumnTypeName(3));
      // A column built from a name alone has no type, and getColumnType with false reports
      // COLUMN_TYPE_UNDEFINED.
      assertEquals(QueryTableMetaData.COLUMN_TYPE_UNDEFINED, new QueryTableMetaData(new String[] {"x"}).getColumnType(1, false));
   }

   @Test
   void serialisedThroughItsWrapper() throws Exception {
      QueryTableMetaData meta = new QueryTableMetaData(new String[] {"a"}, new String[] {"BIGINT"}, new int[] {Types.BIGINT});
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(meta);
      }
      Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
      // The stream yields a QueryTableMetaData again, with its name and type name intact.
      QueryTableMetaData copy = assertInstanceOf(QueryTableMetaData.class, back);
      assertEquals("a", copy.getColumnName(1));
      assertEquals("BIGINT", copy.getColumnTypeName(1));
   }
}
