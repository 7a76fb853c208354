// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.storm;

import java.net.URL;

/** One rendered page: its name, base URL and the pilot holding its document. */
public class Viewport {
    private final String id;
    private final URL baseURL;
    private final Object pilot;

    public Viewport(String id, URL baseURL, Object pilot) {
        this.id = id;
        this.baseURL = baseURL;
        this.pilot = pilot;
    }

    public String getId() {
        return id;
    }

    public URL getBaseURL() {
        return baseURL;
    }

    public Object getPilot() {
        return pilot;
    }
}
