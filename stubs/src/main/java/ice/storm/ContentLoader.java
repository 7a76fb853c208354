// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.storm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/** One piece of content: given as a stream, or fetched through {@link #openConnection(URL)}. */
public class ContentLoader {
    private URL url;
    private final String mediatype;
    private InputStream in;
    private URLConnection connection;

    public ContentLoader(URL url, String mediatype) {
        this.url = url;
        this.mediatype = mediatype;
    }

    public ContentLoader(String url, String mediatype) {
        this(toURL(null, url), mediatype);
    }

    public ContentLoader(URL base, String loc, String mediatype) {
        this(toURL(base, loc), mediatype);
    }

    public ContentLoader(URLConnection urlc, String mediatype) {
        this(urlc.getURL(), mediatype);
        connection = urlc;
    }

    public ContentLoader(URL base, InputStream in, String mediatype) {
        this(base, mediatype);
        this.in = in;
    }

    private static URL toURL(URL base, String loc) {
        try {
            return new URL(base, loc);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(loc, e);
        }
    }

    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    public URL getURL() {
        return url;
    }

    public String getMediaType() {
        return mediatype;
    }

    public synchronized URLConnection getURLConnection() {
        if (connection == null) {
            try {
                connection = openConnection(url);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return connection;
    }

    /** The content: the given stream, else the connection's. */
    public InputStream getInputStream() throws IOException {
        if (in != null) {
            return in;
        }
        try {
            return getURLConnection().getInputStream();
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
