/*
 * Tests isSafeSelector. It returns true for selectors made of literals, variables, member access
 * and operators, and false for calls, assignments and increments, including a call inside a
 * string's #…# expression. It returns true for blank or null input and throws ParseException for
 * text that does not parse.
 */
package coldfusion.compiler;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SelectorSecurityValidatorTest {
   @Test
   void selectorsOfLiteralsVariablesAndOperatorsPass() {
      assertTrue(SelectorSecurityValidator.isSafeSelector("priority > 5 AND type EQ 'order'"));
      assertTrue(SelectorSecurityValidator.isSafeSelector("NOT (msg.header[\"kind\"] IS NOT 'x') OR price * 2 + 1 LTE 10.5"));
      assertTrue(SelectorSecurityValidator.isSafeSelector("name DOES NOT CONTAIN \"it's\" && -qty < 0"));
   }

   @Test
   void callsAssignmentsAndMutationsAreRefused() {
      assertFalse(SelectorSecurityValidator.isSafeSelector("createObject('java', 'java.lang.Runtime')"));
      assertFalse(SelectorSecurityValidator.isSafeSelector("priority > 5 AND request.x.delete()"));
      assertFalse(SelectorSecurityValidator.isSafeSelector("type EQ '#createUUID()#'"));
      // A single = is an assignment rather than a comparison, so it is refused; comparisons use
      // operators such as EQ, IS or >.
      assertFalse(SelectorSecurityValidator.isSafeSelector("priority = 5"));
      assertFalse(SelectorSecurityValidator.isSafeSelector("a.b[1] = 'x'"));
      assertFalse(SelectorSecurityValidator.isSafeSelector("counter++ GT 1"));
   }

   @Test
   void blankSelectorsPassAndBrokenOnesThrow() {
      assertTrue(SelectorSecurityValidator.isSafeSelector(""));
      assertTrue(SelectorSecurityValidator.isSafeSelector("   "));
      assertTrue(SelectorSecurityValidator.isSafeSelector(null));
      assertThrows(ParseException.class, () -> SelectorSecurityValidator.isSafeSelector("priority >"));
      assertThrows(ParseException.class, () -> SelectorSecurityValidator.isSafeSelector("type EQ 'order"));
      // Unlike priority = 5, assigning to something that is not a variable does not parse, so this
      // throws instead of returning false.
      assertThrows(ParseException.class, () -> SelectorSecurityValidator.isSafeSelector("1 + 1 = 2"));
   }
}
