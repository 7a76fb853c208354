/*
 * Calls StringFunc string, wrap, replace and regex functions under a current page context, with a
 * fresh RuntimeServiceImpl installed so that each test can switch the regex engine. The regex
 * tests repeat every check with the Java engine off and on. Callback tests pass lambdas wrapped as
 * UDFMethod and check the argument layout they receive, return-type rules, and how exceptions are
 * wrapped.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RuntimeWrapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StringFuncTest {
   /**
    * Wrap ends each line with the platform separator.
    */
   private static final String EOL = System.lineSeparator();
   private final RuntimeServiceImpl runtime = new RuntimeServiceImpl();
   private RuntimeService old;

   @BeforeEach
   void page() {
      // Saves the current service so that done() can put it back.
      old = ServiceFactory.getRuntimeService();
      ServiceFactory.setRuntimeService(runtime);
      FusionContext ctx = new FusionContext();
      // Each function runs with a current FusionContext whose page context has been initialized.
      new NeoPageContext(ctx).initialize(new CFPage(), null, null, null, false, 0, false);
      FusionContext.setCurrent(ctx);
   }

   @AfterEach
   void done() {
      FusionContext.setCurrent(null);
      ServiceFactory.setRuntimeService(old);
   }

   @Test
   void stringFunctions() {
      // A negative count drops characters from the far end. "abcdef" has 6 characters, so -2 keeps
      // 4: Left gives "abcd" and Right gives "cdef".
      assertEquals("abcd", StringFunc.Left("abcdef", -2));
      assertEquals("cdef", StringFunc.Right("abcdef", -2));
      // From position 2, three characters ("bcd") are removed, leaving "aef".
      assertEquals("aef", StringFunc.RemoveChars("abcdef", 2, 3));
      InvalidFunctionArgException e = assertThrows(InvalidFunctionArgException.class, () -> StringFunc.Mid("abc", 0, 1));
      // Positions are 1-based, so 0 is rejected.
      assertEquals("Argument 2 of Mid is 0; it must be a non-negative integer.", e.getMessage());
   }

   @Test
   void wrapStripsBreaksWhetherOrNotItWraps() {
      // Breaks at the space, and every line, including the last, gets the separator.
      assertEquals("aaa" + EOL + "bbb" + EOL, StringFunc.Wrap("aaa bbb", 4, false));
      // With stripping on, "\n" first becomes a space. "aaa bb ccc" at width 4 then gives "aaa",
      // "bb" and "ccc".
      assertEquals("aaa" + EOL + "bb" + EOL + "ccc" + EOL, StringFunc.Wrap("aaa\nbb ccc", 4, true));
      // Text that fits is returned without a separator, with only the break replaced.
      assertEquals("a b", StringFunc.Wrap("a\nb", 10, true));
      // A word longer than the width is cut hard at 4.
      assertEquals("abcd" + EOL + "ef" + EOL, StringFunc.Wrap("abcdef", 4, false));
   }

   @Test
   void replaceScopeAllAndOne() {
      // ALL ignoring case replaces both a and A. ONE matching case replaces only the first.
      assertEquals("x-b-x-b", StringFunc.Replace("a-b-A-b", "a", "x", "ALL", false));
      assertEquals("x-b-A-b", StringFunc.Replace("a-b-A-b", "a", "x", "ONE", true));
      // A start of 3 leaves "aa" untouched. In the remaining "aaa", one "aa" becomes X, giving
      // "aaXa".
      assertEquals("aaXa", StringFunc.Replace("aaaaa", "aa", "X", "ALL", 3));
      // A start of 9 lies past the end of "ab".
      assertThrows(IllegalArgumentException.class, () -> StringFunc.Replace("ab", "a", "x", "ALL", 9));
      // Each item of the first list is replaced by the item at the same place in the second: a→1
      // and b→2.
      assertEquals("1 2 c", StringFunc.ReplaceList("a b c", "a,b", "1,2", ",", ",", false, true));
   }

   @Test
   void regexOnBothEngines() {
      for (boolean java : new boolean[] { false, true }) {
         runtime.setJavaRegexEngineEnabled(java);
         // The last argument is case sensitivity, and positions are 1-based.
         assertEquals(2, StringFunc.REFind("b", "abcb", 1, false, "ONE", true));
         // Ignoring case, "B" matches at 2 and 4.
         assertEquals(List.of(2, 4), StringFunc.REFind("B", "abcb", 1, false, "ALL", false));
         // With subexpressions, MATCH and POS list the whole match first and then each group: "cb"
         // at 3, "c" at 3, "b" at 4.
         Map<?, ?> sub = (Map<?, ?>) StringFunc.REFind("(c)(b)", "abcb", 1, true, "ONE", true);
         assertEquals(List.of("cb", "c", "b"), sub.get("MATCH"));
         assertEquals(List.of(3, 3, 4), sub.get("POS"));
         // No match gives 0.
         assertEquals(0, StringFunc.REFind("z", "abc", 1, false, "ONE", true));
         assertEquals(List.of("ab", "AB"), StringFunc.REMatch2("ab-AB", "ab", false));
         // REMatch needs the whole string to match, so "b" fails on "abc" while "a.c" succeeds.
         assertFalse(StringFunc.REMatch("abc", "b"));
         assertTrue(StringFunc.REMatch("abc", "a.c"));
         // back-references need the Java engine even when RE2 is chosen
         assertEquals("cXb", StringFunc.REReplace("caab", "(a)\\1", "X", "ALL", true));
         // An unknown scope, an empty regex and an unbalanced group are each rejected. The
         // malformed pattern is kept in e_regex.
         assertThrows(InvalidFunctionArgValueException.class, () -> StringFunc.REFind("b", "abc", 1, false, "SOME", true));
         assertThrows(InvalidFunctionArgValueEmptyException.class, () -> StringFunc.REReplace("abc", "", "x", "ALL", true));
         StringFunc.MalformedRegularExpressionException bad = assertThrows(StringFunc.MalformedRegularExpressionException.class,
            () -> StringFunc.REFind("a(b", "abc", 1, false, "ONE", true));
         assertEquals("a(b", bad.e_regex);
      }
      runtime.setJavaRegexEngineEnabled(false);
      // With the Java engine off, \1 refers to the group and "$1" stays literal. With it on, $1
      // refers to the group.
      assertEquals("a[b]c$1", StringFunc.REReplace("abc$1", "(b)", "[\\1]", "ALL", true));
      runtime.setJavaRegexEngineEnabled(true);
      assertEquals("a[b]c", StringFunc.REReplace("abc", "(b)", "[$1]", "ALL", true));
   }

   @Test
   void callbacks() {
      // a[1] is the 0-based offset of the match, a[2] is the whole string and a[3] is the 1-based
      // match count. "ab" at 1 becomes "AB1" and "Ab" at 4 becomes "AB2".
      UDFMethod upper = new UDFMethod("upper", a -> ((String) a[2]).substring((Integer) a[1], (Integer) a[1] + 2).toUpperCase() + a[3]);
      assertEquals("xAB1xAB2", StringFunc.Replace("xabxAb", "ab", upper, "ALL", false));
      // The callback's result, "$b\", is inserted literally on both engines and is not read as a
      // group reference.
      UDFMethod dollar = new UDFMethod("dollar", a -> "$" + ((Map<?, ?>) a[0]).get("matches") + "\\");
      for (boolean java : new boolean[] { false, true }) {
         runtime.setJavaRegexEngineEnabled(java);
         assertEquals("a$b\\c$b\\", StringFunc.REReplace("abcb", "b", dollar, "ALL", true));
      }
      // Each character arrives as a Character in a[0], and the ones for which the callback returns
      // true are kept.
      assertEquals("ac", StringFunc.Filter("abc", new UDFMethod("f", a -> !a[0].equals('b'))));
      assertEquals("ABC", StringFunc.StringMap("abc", new UDFMethod("m", a -> a[0].toString().toUpperCase())));
      // A callback result that is not a boolean, such as "maybe" or null, is rejected.
      assertThrows(ListFunc.InvalidReturnTypeForListFilterException.class, () -> StringFunc.Filter("a", new UDFMethod("f", a -> "maybe")));
      assertThrows(ListFunc.InvalidReturnTypeForListFilterException.class, () -> StringFunc.Filter("a", new UDFMethod("f", a -> null)));
      // A checked exception thrown by the callback comes back wrapped in RuntimeWrapper, with the
      // original as its root cause.
      RuntimeWrapper w = assertThrows(RuntimeWrapper.class, () -> StringFunc.Replace("ab", "a",
         new UDFMethod("boom", a -> { throw new Exception("boom"); }), "ONE", true));
      assertEquals("boom", w.getRootCause().getMessage());
   }
}
