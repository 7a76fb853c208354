package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class WsdlGuardTest {
   private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

   private static Document parse(String xml) throws Exception {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
   }

   @Test
   void generatedJavaSourceIsGuarded() throws Exception {
      Document doc = parse("<definitions xmlns='" + WSDL + "'><documentation>ends */ here \\u0022</documentation>"
         + "<message name='m'><part name='ok'/></message></definitions>");
      assertNull(WsdlJavaLexicalGuard.findViolation(doc));
      assertEquals(1, JavaCommentSanitizer.neutralizeJavaSourceInjection(doc));
      assertEquals("ends *&#47; here &#92;u0022", doc.getDocumentElement().getFirstChild().getTextContent());

      WsdlJavaLexicalGuard.Violation v = WsdlJavaLexicalGuard.findViolation(
         parse("<definitions xmlns='" + WSDL + "'><message name='m'><part name='a\"b'/></message></definitions>"));
      assertNotNull(v);
      assertTrue(v.getReason().contains("double quote"), v.getReason());
      assertNotNull(WsdlJavaLexicalGuard.findViolation("a*/b"));
      assertNull(WsdlJavaLexicalGuard.findViolation("plain text"));
   }
}
