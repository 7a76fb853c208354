/*
 * Runs WddxValidator on four packets: a DTD-valid one, one with an unknown element, a truncated
 * one and one with the wrong root element. It checks how each failure is wrapped.
 */
package coldfusion.tagext.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.wddx.WddxParseException;

import org.junit.jupiter.api.Test;

class WddxValidatorTest {
   /** A packet is checked against the WDDX DTD; text before the root is cut off. */
   @Test
   void packetsAreValidated() {
      WddxValidator validator = new WddxValidator();
      // The XML declaration ahead of the root does not stop a struct that holds a one-number array
      // from passing the DTD.
      validator.validate("<?xml version='1.0'?><wddxPacket version='1.0'><header/><data>"
            + "<struct><var name='a'><array length='1'><number>1</number></array></var></struct></data></wddxPacket>");
      RuntimeException bad = assertThrows(RuntimeException.class, () -> validator.validate(
            "<wddxPacket version='1.0'><header/><data><bogus/></data></wddxPacket>"));
      // The parser's error sits two causes down. Its line is 1 because the packet has no line
      // breaks.
      WddxParseException parse = assertInstanceOf(WddxParseException.class, bad.getCause().getCause());
      assertEquals(1, parse.line);
      assertThrows(RuntimeException.class, () -> validator.validate("<wddxPacket version='1.0'><header/><data>"));
      RuntimeException noRoot = assertThrows(RuntimeException.class, () -> validator.validate("<foo/>"));
      // A root other than wddxPacket is reported by the validator's own exception, one cause down.
      assertInstanceOf(WddxValidator.MissingWddxRootElementException.class, noRoot.getCause());
   }
}
