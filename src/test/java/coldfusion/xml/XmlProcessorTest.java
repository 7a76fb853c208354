/*
 * Exercises XmlProcessor's CFML XML functions on a small library document of two books and a
 * magazine. It covers parsing, node types, schema validation, XSLT 1 and 2 transforms, XPath
 * search, and looking a stylesheet up from a page variable. Several tests check that DOCTYPEs,
 * external entities, doc() reads and stylesheet paths are refused by default. Others show the
 * options, or the static allowExternalEntities flag, that let them through. Files are written to a
 * per-test temp folder through write().
 */
package coldfusion.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.NeoPageContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class XmlProcessorTest {
   /**
    * The magazine between the books makes BOOKS fail SCHEMA, which allows only book children. It
    * also gives XSLT1 three titles but XSLT2 two.
    */
   static final String BOOKS = "<library><book id='1'><title>Dune</title></book>"
         + "<magazine><title>Wired</title></magazine><book id='2'><title>Emma</title></book></library>";
   static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='library'>"
         + "<xs:complexType><xs:sequence><xs:element name='book' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
         + "<xs:element name='title' type='xs:string'/></xs:sequence><xs:attribute name='id' type='xs:int'/>"
         + "</xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>";
   /**
    * Writes every title in document order, each followed by a semicolon.
    */
   static final String XSLT1 = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
         + "<xsl:output method='text'/><xsl:template match='/'><xsl:for-each select='//title'>"
         + "<xsl:value-of select='.'/>;</xsl:for-each></xsl:template></xsl:stylesheet>";
   /**
    * Joins the upper-cased titles of book elements with commas, using functions only an XSLT 2
    * processor has.
    */
   static final String XSLT2 = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
         + "<xsl:output method='text'/><xsl:template match='/'>"
         + "<xsl:value-of select=\"string-join(//book/upper-case(title), ',')\"/></xsl:template></xsl:stylesheet>";

   @TempDir
   Path dir;

   /** IsXML, XmlParse, XmlGetNodeType, XmlValidate, XmlTransform and XmlSearch on one document. */
   @Test
   void xmlFunctions() throws Exception {
      assertTrue(XmlProcessor.IsXML(BOOKS));
      XmlNodeList doc = XmlProcessor.parse(BOOKS, false);
      assertEquals("DOCUMENT_NODE", XmlProcessor.getXmlNodeType(doc));
      Node root = ((Document) doc.getFirstNode()).getDocumentElement();
      // The same call on a list wrapping the root element reports an element node.
      assertEquals("ELEMENT_NODE", XmlProcessor.getXmlNodeType(new XmlNodeList(root, false)));
      String valid = "<library><book id='1'><title>Dune</title></book></library>";
      // The one-book document matches the schema written to the temp folder, so status is true.
      assertEquals(true, XmlProcessor.SchemaValidate(valid, write("books.xsd", SCHEMA)).get("status"));
      assertEquals("DUNE,EMMA", XmlProcessor.transform(BOOKS, XSLT2, null, true));
      Array titles = (Array) XmlProcessor.search(doc, "//book/title", null);
      // Index 1 is the second match, the title of the book with id 2.
      assertEquals("Emma", ((XmlNodeList) titles.get(1)).getFirstNode().getTextContent());
      // A plain string is not a node, so the node type call refuses it.
      assertThrows(XmlUnsupportedArgumentException.class, () -> XmlProcessor.getXmlNodeType("x"));
   }

   @Test
   void externalEntityRefusedUnlessAllowed() throws Exception {
      // The entity points at a local file, so its text appears in a result only if external
      // entities are read.
      String xxe = "<!DOCTYPE r [<!ENTITY s SYSTEM '" + Path.of(write("secret.txt", "TOPSECRET")).toUri() + "'>]><r>&s;</r>";
      assertThrows(XmlProcessException.class, () -> XmlProcessor.parse(xxe, false));
      assertFalse(XmlProcessor.IsXML(xxe));
      assertThrows(XmlProcessException.class, () -> XmlProcessor.transform(xxe, XSLT2, null, true));
      // The map is mutable because the external entities option is added to it later.
      Map<String, Object> options = new HashMap<>(Map.of("ALLOWDOCTYPEDECLARATION", true));
      // With DOCTYPEs allowed but external entities not, the document parses and the entity
      // expands to nothing.
      assertEquals("", text(XmlProcessor.parse(xxe, false, options)));
      assertFalse(XmlProcessor.transform(xxe, XSLT2, options, true).contains("TOPSECRET"));
      // nor does an XSLT 2 stylesheet read one
      String style = xxe.substring(0, xxe.indexOf("<r>")).replace("DOCTYPE r", "DOCTYPE xsl:stylesheet")
            + XSLT2.replace("<xsl:template match='/'>", "<xsl:template match='/'>&s;");
      assertEquals("DUNE,EMMA", XmlProcessor.transform(BOOKS, style, null, true));
      // The string yes is accepted as the switch, and only now is the file's text read.
      options.put("ALLOWEXTERNALENTITIES", "yes");
      assertEquals("TOPSECRET", text(XmlProcessor.parse(xxe, false, options)));
   }

   @Test
   void schemaErrorsAreReported() throws Exception {
      String xsd = write("books.xsd", SCHEMA);
      Map<?, ?> result = XmlProcessor.SchemaValidate(BOOKS, xsd);
      assertEquals(false, result.get("status"));
      // The first error names the magazine element, which the schema does not allow.
      assertTrue(((Object[]) result.get("errors"))[0].toString().contains("'magazine'"), result.toString());
      // a namespaced schema is given as "namespace location"
      String ns = write("ns.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:n' "
            + "elementFormDefault='qualified'><xs:element name='n' type='xs:int'/></xs:schema>");
      assertEquals(true, XmlProcessor.SchemaValidate("<n xmlns='urn:n'>1</n>", "urn:n " + ns).get("status"));
      result = XmlProcessor.SchemaValidate("<n xmlns='urn:n'>x</n>", "urn:n " + ns);
      assertTrue(((Object[]) result.get("errors"))[0].toString().contains("'x'"), result.toString());
      // a schema that cannot be read gives a failed status, not an exception
      assertEquals(false, XmlProcessor.SchemaValidate(BOOKS, dir.resolve("none.xsd").toString()).get("status"));
      // XmlParse with a validator: the document's schema is let through and applied
      String hinted = BOOKS.replace("<library>", "<library xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
            + "xsi:noNamespaceSchemaLocation='" + xsd + "'>");
      // The document's schema location hint is honoured and the same schema rejects the magazine,
      // so the parse throws.
      XmlProcessException e = assertThrows(XmlProcessException.class, () -> XmlProcessor.parse(hinted, false, xsd));
      assertTrue(e.getMessage().contains("'magazine'"), e.getMessage());
      // a DTD that cannot be read fails the parse
      String dtd = "<!DOCTYPE library SYSTEM '" + dir.resolve("none.dtd").toUri() + "'><library/>";
      // The flag is static, so it is reset in finally to keep it from affecting other tests.
      XmlProcessor.allowExternalEntities = true;
      try {
         assertThrows(XmlProcessException.class, () -> XmlProcessor.parse(dtd, false, xsd, Map.of("ALLOWDOCTYPEDECLARATION", true)));
      } finally {
         XmlProcessor.allowExternalEntities = false;
      }
   }

   @Test
   void xslt1And2() throws Exception {
      assertEquals("Dune;Wired;Emma;", XmlProcessor.transform(BOOKS, XSLT1, null, false));
      // upper-case() is XSLT 2: the XSLT 1 processor refuses it
      assertThrows(XmlProcessException.class, () -> XmlProcessor.transform(BOOKS, XSLT2, null, false));
      String param = XSLT2.replace("<xsl:template", "<xsl:param name='who'/><xsl:template")
            .replace("string-join(//book/upper-case(title), ',')", "$who");
      // The parameter map supplies who, which the stylesheet writes out.
      assertEquals("me", XmlProcessor.transform(BOOKS, param, Map.of("who", "me"), true));
      // The doc() call points at a file that exists, so the refusal comes from the read rule, not
      // from a missing document.
      String doc = XSLT2.replace("string-join(//book/upper-case(title), ',')", "doc('" + Path.of(write("b.xml", BOOKS)).toUri() + "')");
      XmlProcessException e = assertThrows(XmlProcessException.class, () -> XmlProcessor.transform(BOOKS, doc, null, true));
      assertTrue(e.getMessage().contains("may not read"), e.getMessage());
      // a stylesheet path is refused unless path characters are allowed
      assertThrows(XmlProcessException.class, () -> XmlProcessor.transform(BOOKS, dir + "/a.xsl", null, false));
   }

   @Test
   void stylesheetNamedByAPageVariable() {
      // Sets up a page context on a dummy request and makes it current, so transform can look a
      // stylesheet up by variable name. The current context is cleared in finally.
      FusionContext ctx = new FusionContext();
      DummyHttpServletRequest request = new DummyHttpServletRequest("page.cfm");
      new NeoPageContext(ctx).initialize(null, request, null, null, false, 0, false);
      FusionContext.setCurrent(ctx);
      try {
         ctx.pageContext.setAttribute("style", XSLT1);
         // The second argument names a page variable holding the stylesheet text.
         assertEquals("Dune;Wired;Emma;", XmlProcessor.transform(BOOKS, "style", null, false));
         // the request's attributes are not the page's variables
         request.setAttribute("requestStyle", XSLT1);
         assertThrows(ExpressionException.class, () -> XmlProcessor.transform(BOOKS, "requestStyle", null, false));
      } finally {
         FusionContext.setCurrent(null);
      }
   }

   @Test
   void xpathSearch() {
      XmlNodeList doc = XmlProcessor.parse(BOOKS, false);
      assertEquals(3, ((Array) XmlProcessor.search(doc, "//title", null)).size());
      // Expressions that are not node sets return plain values: a count as a Double, string() as a
      // String and boolean() as a Boolean.
      assertEquals(2.0, XmlProcessor.search(doc, "count(//book)", null));
      assertEquals("2", XmlProcessor.search(doc, "string(//book[2]/@id)", null));
      assertEquals(true, XmlProcessor.search(doc, "boolean(//magazine)", null));
      // Search also takes the XML as a string, and the map binds the XPath variable $id.
      Array found = (Array) XmlProcessor.search(BOOKS, "//book[@id=$id]/title", Map.of("id", "2"));
      assertEquals("Emma", ((XmlNodeList) found.get(0)).getFirstNode().getTextContent());
      assertEquals(0, ((Array) XmlProcessor.search(doc, "//nothing", null)).size());
      // A malformed path raises XmlSearchException, which carries a non-empty xpath field.
      XmlProcessor.XmlSearchException e = assertThrows(XmlProcessor.XmlSearchException.class,
            () -> XmlProcessor.search(doc, "//[", null));
      assertTrue(e.xpath != null && !e.xpath.isEmpty());
   }

   private String write(String name, String content) throws Exception {
      // Returns the written file's path as a string.
      return Files.writeString(dir.resolve(name), content).toString();
   }

   /**
    * Text content of the document's root element.
    */
   private static String text(XmlNodeList doc) {
      return ((Document) doc.getFirstNode()).getDocumentElement().getTextContent();
   }
}
