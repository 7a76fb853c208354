/*
 * The constructor parses a page file decoded as UTF-8, and the parser calls back into this object
 * while it runs. The callbacks fill the text and title buffers and record the description, so the
 * getters hold results only once construction has returned.
 */
package coldfusion.tagext.search;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Text, title and summary of an HTML, XML or CFML page, read with the JDK's HTML parser. The
 * summary is the page's description meta tag, or else the first 300 characters of its text.
 */
public class HTMLParser extends HTMLEditorKit.ParserCallback {
   private final StringBuilder text = new StringBuilder();
   private final StringBuilder title = new StringBuilder();
   private String description;
   private boolean inTitle;
   /**
    * Depth of open script and style tags; text is kept only while it is zero.
    */
   private int skip;

   public HTMLParser(String path) throws Exception {
      try (Reader r = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8)) {
         // True makes the parser ignore any charset the page declares, since the reader already
         // decodes the file.
         new ParserDelegator().parse(r, this, true);
      }
   }

   public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
      // With these compound assignments inTitle stays set from the opening title tag until its
      // closing tag.
      inTitle |= t == HTML.Tag.TITLE;
      skip += t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE ? 1 : 0;
   }

   public void handleEndTag(HTML.Tag t, int pos) {
      inTitle &= t != HTML.Tag.TITLE;
      // The skip > 0 check keeps a stray closing tag from driving the count negative, which would
      // drop all later text.
      skip -= (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE) && skip > 0 ? 1 : 0;
   }

   public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
      // String.valueOf turns a missing name attribute into "null", so such a meta tag never
      // matches.
      if (t == HTML.Tag.META && "description".equalsIgnoreCase(String.valueOf(a.getAttribute(HTML.Attribute.NAME)))) {
         description = String.valueOf(a.getAttribute(HTML.Attribute.CONTENT));
      }
   }

   public void handleText(char[] data, int pos) {
      if (inTitle) {
         title.append(data);
      } else if (skip == 0) {
         // A space after each chunk keeps words from adjoining tags apart; getText trims the last
         // one.
         text.append(data).append(' ');
      }
   }

   public String getText() {
      return text.toString().trim();
   }

   public String getTitle() {
      return title.toString().trim();
   }

   public String getSummary() {
      String t = getText();
      // A 1000-character text with no description gives its first 300 characters, while a
      // 50-character text is returned whole.
      return description != null ? description : t.substring(0, Math.min(300, t.length()));
   }
}
