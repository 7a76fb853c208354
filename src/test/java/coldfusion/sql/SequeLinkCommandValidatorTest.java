/*
 * Checks the helpers that quote values for a SequeLink command and name its input file, and the
 * values they refuse.
 */
package coldfusion.sql;

import static coldfusion.sql.SequeLinkCommandValidator.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SequeLinkCommandValidatorTest {
   @Test
   void goodValuesAreQuotedAndGetTheirInputFile(@TempDir Path dir) throws Exception {
      // Single quotes are used unless the value contains one, in which case double quotes are
      // used. A null value becomes an empty quoted value.
      assertEquals("'My DSN'", quoteForSequeLink("My DSN", "dsn"));
      assertEquals("\"it's\"", quoteForSequeLink("it's", "dsn"));
      assertEquals("''", quoteForSequeLink(null, "dsn"));
      // The file name is the SHA-256 hex of the value, so ../x does not shape the path, and the
      // file sits in the canonical form of the given directory.
      String path = resolveInputFilePath(dir.toString(), "../x", "dsn");
      byte[] sha = MessageDigest.getInstance("SHA-256").digest("../x".getBytes(StandardCharsets.UTF_8));
      File expected = new File(dir.toFile().getCanonicalFile(), "cf-sequelink-" + HexFormat.of().formatHex(sha) + ".inp");
      assertEquals(expected.getPath(), path);
   }

   @Test
   void badValuesAreRefused(@TempDir Path dir) {
      // These values are refused: 151 characters, a newline, a tab, DEL, and a value with both
      // quote kinds, which neither quoting can hold.
      String[] bad = {"x".repeat(151), "a\nb", "a\tb", "a\u007fb", "a'b\"c"};
      for (String v : bad) {
         InvalidSequeLinkValueException e = assertThrows(InvalidSequeLinkValueException.class,
               () -> quoteForSequeLink(v, "dsn"));
         // Each reason begins with the label passed in, here dsn.
         assertTrue(e.reason.startsWith("dsn "), e.reason);
      }
      // 150 characters is the longest value accepted.
      assertDoesNotThrow(() -> quoteForSequeLink("x".repeat(150), "dsn"));
      InvalidSequeLinkValueException e = assertThrows(InvalidSequeLinkValueException.class,
            () -> resolveInputFilePath(dir.toString(), "", "dsn"));
      assertEquals("dsn must not be empty.", e.reason);
      // The exception message is fixed and generic, and the detail is only in reason.
      assertEquals("A value for a SequeLink command was refused.", e.getMessage());
   }
}
