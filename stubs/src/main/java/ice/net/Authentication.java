// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.net;

import java.net.URL;

/** A credential request for a URL, answered by the authentication listeners. */
public class Authentication {
    private final URL url;
    private boolean proxyAuth, giveUp;
    private String userName, password;

    public Authentication(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    public void setIsProxyAuth(boolean proxyAuth) {
        this.proxyAuth = proxyAuth;
    }

    public boolean isProxyAuth() {
        return proxyAuth;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setGiveUp(boolean giveUp) {
        this.giveUp = giveUp;
    }

    public boolean isGiveUp() {
        return giveUp;
    }
}
