package coldfusion.runtime.xml;

/**
 * Collects serialized XML.
 */
public class XMLGenerator {
   private final StringBuilder xml = new StringBuilder();

   /** Text, escaped. */
   public void addText(String text) {
      // '&' is replaced first; otherwise the '&' in "&lt;" would turn into "&amp;lt;".
      xml.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
   }

   /** Markup, as it is. */
   public void addChildElement(String element) {
      xml.append(element);
   }

   public String toString() {
      return xml.toString();
   }
}
