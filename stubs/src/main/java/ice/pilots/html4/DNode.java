// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.pilots.html4;

import javax.swing.text.Element;

/** A node of the laid-out document, over the Swing HTML document's element tree. */
public class DNode {
    final Element element;

    DNode(Element element) {
        this.element = element;
    }

    static DNode wrap(Element e) {
        if (e == null) {
            return null;
        }
        String name = e.getName();
        if ("img".equalsIgnoreCase(name)) {
            return new DImageElement(e);
        }
        return "content".equals(name) ? new DNode(e) : new DElement(e);
    }

    public DNode getFirstChild() {
        return element.getElementCount() > 0 ? wrap(element.getElement(0)) : null;
    }

    public DNode getNextSibling() {
        Element parent = element.getParentElement();
        if (parent == null) {
            return null;
        }
        int i = parent.getElementIndex(element.getStartOffset());
        while (i < parent.getElementCount() && parent.getElement(i) != element) {
            i++;
        }
        return i + 1 < parent.getElementCount() ? wrap(parent.getElement(i + 1)) : null;
    }
}
