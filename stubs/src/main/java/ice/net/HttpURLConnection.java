// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.net;

import ice.net.proxy.Proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP connection through an optional proxy; a 401 asks the global authentication manager
 * for credentials and retries until the listeners give up.
 */
public class HttpURLConnection extends URLConnection {
    private static AuthenticationManager manager;
    private Proxy proxy;
    private java.net.HttpURLConnection conn;

    public HttpURLConnection(URL url) {
        super(url);
    }

    public static void setGlobalAuthenticationManager(AuthenticationManager m) {
        manager = m;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void connect() throws IOException {
        if (conn != null) {
            return;
        }
        Authentication auth = null;
        while (true) {
            java.net.Proxy p = proxy == null ? java.net.Proxy.NO_PROXY
                    : new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort()));
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection(p);
            c.setInstanceFollowRedirects(false);
            getRequestProperties().forEach((k, v) -> v.forEach(x -> c.addRequestProperty(k, x)));
            if (auth != null) {
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (auth.getUserName() + ":" + auth.getPassword()).getBytes(StandardCharsets.UTF_8)));
            }
            if (c.getResponseCode() != 401 || manager == null) {
                conn = c;
                return;
            }
            auth = manager.authenticate(new Authentication(url));
            if (auth.isGiveUp() || auth.getUserName() == null) {
                conn = c;
                return;
            }
        }
    }

    public InputStream getInputStream() throws IOException {
        connect();
        return conn.getInputStream();
    }

    public String getContentType() {
        return conn == null ? null : conn.getContentType();
    }
}
