// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Asks its listeners for the credentials of a challenged URL. */
public class AuthenticationManager {
    private final List<AuthenticationListener> listeners = new CopyOnWriteArrayList<>();

    public void addAuthenticationListener(AuthenticationListener l) {
        listeners.add(l);
    }

    public Authentication authenticate(Authentication auth) {
        for (AuthenticationListener l : listeners) {
            l.onAuthenticationEvent(new AuthenticationEvent(auth));
        }
        return auth;
    }
}
