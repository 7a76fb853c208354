// Stand-in for the commercial HTML rendering engine (ICEbrowser SDK): the plain JDK Swing HTML kit does the layout.
package ice.net;

public class AuthenticationEvent {
    private final Authentication authentication;

    public AuthenticationEvent(Authentication authentication) {
        this.authentication = authentication;
    }

    public Authentication getAuthentication() {
        return authentication;
    }
}
