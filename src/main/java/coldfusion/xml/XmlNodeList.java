package coldfusion.xml;

import org.w3c.dom.Node;

/**
 * A CFML XML object: an XML document or one of its nodes.
 */
public class XmlNodeList {
   public boolean isCaseSensitive;
   private final Node node;

   public XmlNodeList(Node node, boolean caseSensitive) {
      this.node = node;
      this.isCaseSensitive = caseSensitive;
   }

   public Node getFirstNode() {
      return node;
   }

   public int size() {
      // This holds at most one node, so the size is 1, or 0 for a null node.
      return node == null ? 0 : 1;
   }

   public Object getNode(int index) {
      // Only index 0 of a non-null node exists.
      if (index != 0 || node == null) {
         throw new IndexOutOfBoundsException(String.valueOf(index));
      }
      return node;
   }
}
