// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.pilots.html4;

import javax.swing.text.html.HTMLDocument;

/** The document; its first child is the html element. */
public class DDocument extends DNode {
    public DDocument(HTMLDocument doc) {
        super(doc.getDefaultRootElement());
    }

    public DNode getFirstChild() {
        return new DElement(element);
    }
}
