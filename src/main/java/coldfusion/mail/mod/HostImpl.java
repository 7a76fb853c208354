/*
 * Describes one mail server endpoint and turns it into a JavaMail Session. parseServer splits a
 * comma-separated server string into instances, seeding each with caller defaults before applying
 * any credentials or port written in the entry itself. getSession translates the fields into
 * mail.<protocol>.* properties on a private copy of the system properties, then builds the Session
 * once and caches it. Because of that caching, and because setUseSSL rewrites the protocol,
 * settings should be final before the first getSession call.
 */
package coldfusion.mail.mod;

import coldfusion.runtime.JSONUtils;
import coldfusion.wddx.Base64Encoder;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Session;

public class HostImpl {
    private static final String IMAP = "imap";
    private static final String POP3 = "pop3";
    private static final String SMTP = "smtp";

    public HostImpl() {
        this.port = -1;
        this.timeout = -1;
        this.protocol = "smtp";
        this.useTLS = false;
        this.useSSL = false;
        this.SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
        // The clone is a separate table, so keys added by getSession do not leak into the JVM-wide
        // system properties.
        this.props = (Properties) System.getProperties().clone();
    }

    /**
     * The given protocol replaces the "smtp" default as is; setUseSSL may later append "s" to it.
     */
    public HostImpl(final String protocol) {
        this.port = -1;
        this.timeout = -1;
        this.protocol = "smtp";
        this.useTLS = false;
        this.useSSL = false;
        this.SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
        this.props = (Properties) System.getProperties().clone();
        this.protocol = protocol;
    }

    protected String host;
    /**
     * -1 means no port was set; toString and getHostString then leave it out.
     */
    protected int port;
    /**
     * In seconds; getSession multiplies it by 1000, and -1 means no timeout keys are written.
     */
    protected int timeout;
    protected String username;
    protected String password;
    protected String protocol;
    protected boolean useTLS;
    protected boolean useSSL;
    private final String SSL_FACTORY;
    protected Properties props;
    /**
     * Built lazily by getSession and returned unchanged on every later call.
     */
    protected Session s;

    public void setTimeout(final int t) {
        this.timeout = t;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setProtocol(final String p) {
        this.protocol = p;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(final String username) {
        // Null or empty input is ignored and the earlier value is kept, so a blank user in a
        // server entry leaves the default user in place.
        if (username != null && username.length() > 0) {
            this.username = username;
        }
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(final String password) {
        if (password != null && password.length() > 0) {
            this.password = password;
        }
    }

    public void setUseTLS(final boolean useTLS) {
        this.useTLS = useTLS;
    }

    /**
     * Only smtp, imap and pop3 are matched, ignoring case, so "IMAP" becomes "IMAPs" and a second
     * call on "smtps" adds nothing. Passing false never removes the suffix, and a later
     * setProtocol call overwrites it.
     */
    public void setUseSSL(final boolean useSSL) {
        this.useSSL = useSSL;
        if (useSSL) {
            switch (this.protocol.toLowerCase()) {
                case "smtp":
                case "imap":
                case "pop3":
                    this.protocol += "s";
                    break;
            }
        }
    }

    public Session getSession() throws Exception {
        if (this.s == null) {
            final String mailDotHost = "mail.host";
            // A mail.host system property takes precedence over this object's host.
            final String mailHost = System.getProperty(mailDotHost, this.host);
            this.props.put(mailDotHost, mailHost);
            final String mail_ = "mail.";
            if (this.protocol != null) {
                this.props.put(mail_ + this.protocol + ".host", this.host);
            }
            // With a timeout of 30 this writes "30000" to both the read and the connect timeout
            // keys.
            if (this.timeout != -1 && this.protocol != null) {
                final int milliseconds = this.timeout * 1000;
                this.props.put(mail_ + this.protocol + ".timeout", Integer.toString(milliseconds));
                this.props.put(mail_ + this.protocol + ".connectiontimeout", Integer.toString(milliseconds));
            } else if (this.timeout != -1) {
                final int milliseconds = this.timeout * 1000;
                this.props.put("mail.timeout", Integer.toString(milliseconds));
                this.props.put("mail.connectiontimeout", Integer.toString(milliseconds));
            }
            final String TRUE = "true";
            final String SMTPS = "smtps";
            // Authentication keys are only written when both a username and a password are set.
            if (this.username != null && this.password != null) {
                this.props.put(mail_ + this.protocol + ".auth", TRUE);
                String authProtocol = this.protocol;
                // For smtps the mechanism keys below use the smtp prefix, while the .auth key
                // above keeps the smtps prefix.
                if (this.protocol.equalsIgnoreCase(SMTPS)) {
                    authProtocol = "smtp";
                }
                // a three-part password whose first part decodes to JSON is taken as an OAuth2 token
                final String[] passwordParts = this.password.split("\\.");
                if (passwordParts.length == 3) {
                    String base64decoded = "";
                    boolean secondaryOauth = false;
                    try {
                        base64decoded = new String(Base64Encoder.decode(passwordParts[0]));
                        if (JSONUtils.isJSON(base64decoded)) {
                            secondaryOauth = true;
                        }
                    } catch (Exception e) {
                        // A part that fails to decode leaves the password treated as an ordinary
                        // one.
                        secondaryOauth = false;
                    }
                    if (secondaryOauth) {
                        this.props.put(mail_ + authProtocol + ".auth.mechanisms", "XOAUTH2");
                        this.props.put(mail_ + authProtocol + ".auth.login.disable", TRUE);
                        this.props.put(mail_ + authProtocol + ".auth.plain.disable", TRUE);
                        this.props.put(mail_ + authProtocol + ".auth.ntlm.disable", TRUE);
                        // contains matches both pop3 and pop3s.
                        if (authProtocol.contains(POP3)) {
                            this.props.put(mail_ + authProtocol + ".auth.xoauth2.two.line.authentication.format", TRUE);
                        }
                    }
                }
            }
            if (this.useTLS) {
                // The STARTTLS key uses the protocol's own prefix, so imap and pop3 get it too.
                this.props.put(mail_ + this.protocol + ".starttls.enable", TRUE);
            }
            if (this.useSSL) {
                // This key is set to smtps whenever SSL is on, even when the protocol is imap or
                // pop3.
                this.props.put("mail.transport.protocol", SMTPS);
                this.props.put(mail_ + this.protocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                this.props.put(mail_ + this.protocol + ".socketFactory.port", this.port);
            }
            this.props.setProperty(mail_ + this.protocol + ".port", "" + this.port);
            // Lets SMTP send to the valid recipients even when some addresses are rejected.
            this.props.setProperty(mail_ + this.protocol + ".sendpartial", TRUE);
            // Under a security manager the Session is created inside doPrivileged, so the check
            // uses this code's own permissions rather than those of its callers.
            if (System.getSecurityManager() == null) {
                this.s = Session.getInstance(this.props, null);
            } else {
                this.s = (Session) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws Exception {
                        return Session.getInstance(HostImpl.this.props, null);
                    }
                });
            }
        }
        return this.s;
    }

    @Override
    public String toString() {
        // Gives "host", "host:port", "host:user" or "host:port:user"; the password is never
        // included.
        final StringBuilder builder = new StringBuilder(this.host);
        if (this.port != -1) {
            builder.append(":").append(this.port);
        }
        if (this.username != null) {
            builder.append(":").append(this.username);
        }
        return builder.toString();
    }

    public String getHostString() {
        final StringBuilder builder = new StringBuilder(this.host);
        if (this.port != -1) {
            builder.append(":").append(this.port);
        }
        return builder.toString();
    }

    /**
     * The -1 and null defaults leave port and timeout unset, give no credentials and leave TLS and
     * SSL untouched.
     */
    public static HostImpl[] parseServer(final String input) {
        return parseServer(input, -1, null, null, -1, null, null);
    }

    /**
     * Each comma-separated entry has the form [user[:password]@]host[:port]; blank entries are
     * skipped. For example, "u:p@h:465" gives username u, password p, host h and port 465.
     */
    public static HostImpl[] parseServer(final String input, final int defaultPort, final String defaultUser, final String defaultPassword, final int timeout, final Boolean useTLS, final Boolean useSSL) {
        final StringTokenizer tok = new StringTokenizer(input, ",");
        final int size = tok.countTokens();
        final ArrayList hosts = new ArrayList(size);
        while (tok.hasMoreTokens()) {
            String token = tok.nextToken().trim();
            if (token.length() == 0) {
                continue;
            }
            final HostImpl himpl = new HostImpl();
            // Defaults are applied first so that values written in the entry override them; with
            // useSSL true the default smtp protocol becomes smtps here.
            himpl.setPort(defaultPort);
            himpl.setUsername(defaultUser);
            himpl.setPassword(defaultPassword);
            himpl.setTimeout(timeout);
            if (useTLS != null) {
                himpl.setUseTLS(useTLS);
            }
            if (useSSL != null) {
                himpl.setUseSSL(useSSL);
            }
            // The last '@' is used, so a username may itself contain '@'.
            final int at = token.lastIndexOf('@');
            if (at != -1) {
                final String auth = token.substring(0, at);
                token = token.substring(at + 1);
                // Only the first colon splits, so "user:pa:ss" gives the password "pa:ss".
                final int colon = auth.indexOf(':');
                if (colon != -1) {
                    himpl.setUsername(auth.substring(0, colon));
                    himpl.setPassword(auth.substring(colon + 1));
                } else {
                    himpl.setUsername(auth);
                }
            }
            final int colon = token.indexOf(':');
            if (colon != -1) {
                // A non-numeric port makes parseInt throw NumberFormatException, which ends the
                // whole parse with no result.
                final int port = Integer.parseInt(token.substring(colon + 1));
                final String host = token.substring(0, colon);
                himpl.setHost(host);
                himpl.setPort(port);
            } else {
                himpl.setHost(token);
            }
            hosts.add(himpl);
        }
        final HostImpl[] hArray = new HostImpl[hosts.size()];
        hosts.toArray(hArray);
        return hArray;
    }
}
