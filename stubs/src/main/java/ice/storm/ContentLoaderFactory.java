// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.storm;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** Makes the loaders the engine fetches pages and their images with. */
public interface ContentLoaderFactory {
    ContentLoader createContentLoader(URL url, String mediatype);

    ContentLoader createContentLoader(String url, String mediatype);

    ContentLoader createContentLoader(URL base, String loc, String mediatype);

    ContentLoader createContentLoader(URLConnection urlConnection, String mediatype);

    ContentLoader createContentLoader(URL base, InputStream in, String mediatype);
}
