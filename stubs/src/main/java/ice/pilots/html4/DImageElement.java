// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.pilots.html4;

import javax.swing.text.Element;

public class DImageElement extends DElement {
    DImageElement(Element element) {
        super(element);
    }

    public String getSrc() {
        return getAttribute("src");
    }
}
