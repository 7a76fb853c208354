/*
 * Covers three things. A bare TagNode subclass tests attribute lookup, distribution and naming. A
 * temporary tag library tests how tag classes load and which error comes back when a module is
 * absent. The last test covers the lexer that splits dotted names, shallow token copies and reads
 * past the end of a char stream.
 */
package coldfusion.compiler;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.jsp.JRunTagLibraryInfo;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagNodeTest {
   /**
    * A minimal concrete TagNode: the name becomes its tag-name token, and attrs is read in name,
    * value pairs, each turned into a literal attribute.
    */
   static class Tag extends TagNode {
      Tag(String name, String... attrs) {
         super(10);
         Token t = new Token();
         t.image = name;
         setTagName(t);
         ASTexprlist list = new ASTexprlist();
         for (int i = 0; i < attrs.length; i += 2) {
            list.jjtAddChild(new ASTtagAttribute(attrs[i], new ASTliteral(attrs[i + 1], null)));
         }
         setAttrList(list);
      }

      public void accept(JJTreeVisitor v) {
      }
   }

   /**
    * Reads the text of a literal attribute from its first token.
    */
   private static String value(Node n) {
      return ((Token) ((ASTliteral) n).tokens.get(0)).image;
   }

   @Test
   void attributesOfATag() throws Exception {
      Tag mail = new Tag("cfmail", "to", "a@x", "From", "b@x", "subject", "hi", "query", "q", "maxRows", "5");
      // Attribute lookup ignores case, and a default value is returned when the attribute is
      // absent.
      assertEquals("hi", value(mail.getAttrNode("SUBJECT")));
      assertEquals("localhost", value(mail.getAttrNode("server", "localhost")));
      // Returns the attribute under the name it was stored with, lowercase here.
      assertEquals("subject", mail.getAttributeKeyNode("Subject").getName());
      RequiredAttributeException missing = assertThrows(RequiredAttributeException.class, () -> mail.getRequiredAttrNode("server"));
      assertEquals("server", missing.attribute);
      assertFalse(mail.containsArgumentsAttr());

      // to, From and subject move into the returned map; query and maxRows stay on the tag in
      // their original order. A second call returns the same map, and a tag with nothing to move
      // gives null.
      Map moved = mail.distributeAttributes();
      assertEquals(List.of("From", "subject", "to"), moved.keySet().stream().map(Object::toString).sorted().toList());
      assertEquals(List.of("query", "maxRows"), Collections.list(mail.getAttrNames()));
      assertSame(moved, mail.distributeAttributes());
      assertNull(new Tag("cfquery", "name", "q").distributeAttributes());

      // The string form splits off the prefix, and hasParent matches the prefixed name without
      // regard to case.
      mail.setTagName("cf:mail");
      assertEquals("cf", mail.getPrefix());
      Tag param = new Tag("cfmailparam");
      mail.jjtAddChild(param);
      assertTrue(param.hasParent("CF:MAIL"));
   }

   @Test
   void tagClassesComeFromTheTagLibrary(@TempDir Path root) throws Exception {
      CFService._rootdir = root.toString();
      JRunTagLibraryInfo lib = new JRunTagLibraryInfo("cf", "http://127.0.0.1/cftags");
      TagInfo mail = new TagInfo("mail", TagSupport.class.getName(), TagInfo.BODY_CONTENT_JSP, null, lib, null,
            new TagAttributeInfo[] {new TagAttributeInfo("id", false, "java.lang.String", false)});
      Tag tag = new Tag("cfmail");
      // The tag class comes from the TagInfo class name, the attribute class from the attribute's
      // declared type, and attribute info is found without regard to case.
      assertEquals(TagSupport.class, tag.getTagClass(mail));
      assertEquals(String.class, tag.getAttributeClass(mail, "id", TagSupport.class));
      assertEquals("id", tag.getAttributeInfo(mail, "ID").getName());
      assertThrows(TagAttributeNotFoundException.class, () -> tag.getAttributeInfo(mail, "server"));

      TagInfo calendar = new TagInfo("exchangecalendar", "coldfusion.tagext.exchange.CalendarTag", TagInfo.BODY_CONTENT_JSP,
            null, lib, null, new TagAttributeInfo[0]);
      // The exchange class needs its module. With no bundle the error names the module; once any
      // bundles/exchange-*.jar file exists, even an empty one, the error becomes
      // TagClassNotFoundException.
      assertEquals("exchange", assertThrows(ServiceFactory.ModuleNotAvailableException.class, () -> tag.getTagClass(calendar)).module);
      Files.createDirectories(root.resolve("bundles"));
      Files.createFile(root.resolve("bundles/exchange-1.0.jar"));
      assertThrows(TagClassNotFoundException.class, () -> tag.getTagClass(calendar));
   }

   @Test
   void theLexerSplitsDottedNames() throws Exception {
      UndottedCFMLLexer lexer = new UndottedCFMLLexer("session.cart.items GT 2");
      List<String> images = new ArrayList<>();
      List<Integer> kinds = new ArrayList<>();
      for (Token t = lexer.getNextToken(); t.kind != 0; t = lexer.getNextToken()) {
         images.add(t.image);
         kinds.add(t.kind);
         if (t.image.equals("cart")) {
            assertEquals(1, t.beginColumn, "each part keeps the dotted token's place");
         }
      }
      // Each dot becomes a token of its own; the parts and GT share one kind, the dots another,
      // and the number a third.
      assertEquals(List.of("session", ".", "cart", ".", "items", "GT", "2"), images);
      assertEquals(List.of(148, 122, 148, 122, 148, 148, 1), kinds);

      Token t = new Token();
      t.image = "a";
      t.next = new Token();
      // The copy is shallow: a new image leaves the original unchanged, but next still points to
      // the same token.
      Token copy = TokenUtil.copyToken(t);
      copy.image = "b";
      assertEquals("a", t.image);
      assertSame(t.next, copy.next);
      // Reading from an empty stream throws an IOException with the message eof, not a sentinel
      // value.
      assertEquals("eof", assertThrows(IOException.class, () -> new StringCharStream("").readChar()).getMessage());
   }
}
