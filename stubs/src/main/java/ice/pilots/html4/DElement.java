// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.pilots.html4;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

public class DElement extends DNode {
    DElement(Element element) {
        super(element);
    }

    public String getAttribute(String name) {
        AttributeSet attrs = element.getAttributes();
        HTML.Attribute key = HTML.getAttributeKey(name.toLowerCase());
        Object v = key == null ? null : attrs.getAttribute(key);
        return v == null ? null : v.toString();
    }
}
