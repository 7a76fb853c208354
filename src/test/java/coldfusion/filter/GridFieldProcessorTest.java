/*
 * Puts one encoded grid field into a form struct, decodes it with GridFieldProcessor.decode and
 * reads the resulting columns from the form under the grid name G1. The cases cover edited rows,
 * column and data pairs, empty values and the malformed inputs that must be reported as corrupt.
 */
package coldfusion.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GridFieldProcessorTest {
   /**
    * The last part of this field name, G1, is the key the decoded grid is stored under.
    */
   private static final String FIELD = "__CFGRID__F1__G1";

   /**
    * Returns the whole form, so the caller picks the decoded grid out by its G1 key.
    */
   private static Map<?, ?> decode(String value) {
      Map<Object, Object> form = new Struct();
      form.put(FIELD, value);
      GridFieldProcessor.decode(form, FIELD);
      return form;
   }

   @Test
   void editedRows() {
      Map<?, ?> grid = (Map<?, ?>) decode("__CFGRID__EDIT__=2\001ID\002N\001NAME\002Y\0011\001U\0021\002Bob\002Rob\001I\002Ann\001D\0023\002Zed").get("G1");
      assertEquals(List.of("1", "", ""), grid.get("ID"));
      assertEquals(List.of("Bob", "Ann", ""), grid.get("NAME"));
      Map<?, ?> original = (Map<?, ?>) grid.get("ORIGINAL");
      assertEquals(List.of("1", "", "3"), original.get("ID"));
      assertEquals(List.of("Rob", "", "Zed"), original.get("NAME"));
      assertEquals(List.of("U", "I", "D"), ((Map<?, ?>) grid.get("ROWSTATUS")).get("ACTION"));
      // \004 separates the entries when present; \003 is an empty cell
      Map<?, ?> g = (Map<?, ?>) decode("__CFGRID__EDIT__=1\004A\002Y\004x\004U\002\003\002old").get("G1");
      assertEquals(List.of(""), g.get("A"));
      assertEquals(List.of("old"), ((Map<?, ?>) g.get("ORIGINAL")).get("A"));
   }

   @Test
   void columnDataPairsAndEmptyValue() {
      // Column and data pairs give one plain value per upper-cased column name; an empty data part
      // gives "", and an empty field value decodes to "" under G1.
      Map<?, ?> grid = (Map<?, ?>) decode("__CFGRID__COLUMN__=name; __CFGRID__DATA__=Ann;__CFGRID__COLUMN__=age; __CFGRID__DATA__=").get("G1");
      assertEquals("Ann", grid.get("NAME"));
      assertEquals("", grid.get("AGE"));
      assertEquals("", decode("").get("G1"));
   }

   @Test
   void corruptFields() {
      // Each malformed value raises CorruptGridFieldException carrying the raw text in fieldValue.
      for (String value : new String[] { "junk", "__CFGRID__EDIT__=2\001ID\002N", "__CFGRID__EDIT__=1\001ID\002X\001s",
            "__CFGRID__EDIT__=1\001ID\002Y\001s\001D", "__CFGRID__COLUMN__=name" }) {
         GridFieldProcessor.CorruptGridFieldException e = assertThrows(GridFieldProcessor.CorruptGridFieldException.class, () -> decode(value));
         assertEquals(value, e.fieldValue);
      }
      // A count that is not a number escapes as NumberFormatException rather than the
      // corrupt-field exception.
      assertThrows(NumberFormatException.class, () -> decode("__CFGRID__EDIT__=two\001ID\002Y\001s"));
      Map<Object, Object> form = new Struct();
      // A field name with no grid part is rejected even though its value is empty.
      form.put("__CFGRID__F1", "");
      assertThrows(GridFieldProcessor.CorruptGridFieldException.class, () -> GridFieldProcessor.decode(form, "__CFGRID__F1"));
   }
}
