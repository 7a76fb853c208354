// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.pilots.html4;

/** The HTML pilot of a viewport, holding its document. */
public class ThePilot {
    private final DDocument document;

    public ThePilot(DDocument document) {
        this.document = document;
    }

    public DDocument getDocument() {
        return document;
    }
}
