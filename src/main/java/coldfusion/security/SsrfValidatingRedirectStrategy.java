package coldfusion.security;

import coldfusion.util.RB;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Redirect strategy that re-applies {@link OutboundUrlAllowList#check(String)}
 * to every redirect Location URI.
 *
 * <p>In strict mode every redirect target is re-validated against the
 * outbound URL allow-list, and on rejection a {@link ProtocolException} is thrown.
 * With {@link #SsrfValidatingRedirectStrategy(boolean)} and {@code alwaysValidate=false},
 * validation only happens when the request context opts in via {@link #VALIDATE_ATTR}.
 */
public class SsrfValidatingRedirectStrategy extends DefaultRedirectStrategy {

    /**
     * Request-context attribute consulted by the lazy mode. When set to
     * {@code Boolean.TRUE}, the redirect target is re-checked. Any other value
     * (or absence) means "do not re-check".
     */
    public static final String VALIDATE_ATTR = "cf.validateOutboundRedirects";

    /**
     * Fixed at construction; true re-checks every redirect, false defers to the per-request
     * context attribute.
     */
    private final boolean alwaysValidate;

    /**
     * Default constructor: always validate (strict).
     */
    public SsrfValidatingRedirectStrategy() {
        this(true);
    }

    /**
     * @param alwaysValidate if {@code true}, every redirect target is validated
     *   (strict). If {@code false}, redirect validation is applied only when
     *   the request context carries {@link #VALIDATE_ATTR} set to {@code true}.
     */
    public SsrfValidatingRedirectStrategy(boolean alwaysValidate) {
        this.alwaysValidate = alwaysValidate;
    }

    @Override
    public URI getLocationURI(HttpRequest request, HttpResponse response, HttpContext context)
            throws ProtocolException {
        // The superclass resolves the Location header, including relative values, into an absolute
        // URI before it is checked.
        URI uri = super.getLocationURI(request, response, context);
        return validateRedirectTarget(uri, context, alwaysValidate);
    }

    /**
     * Shared gate-check. Static so that a caller using a different RedirectStrategy
     * base class can delegate here.
     *
     * @param uri          the redirect target
     * @param context      the request context (may be {@code null})
     * @param alwaysValidate strict mode flag (see constructor)
     * @return the uri if accepted
     * @throws ProtocolException if the target violates the outbound-URL allow-list
     */
    public static URI validateRedirectTarget(URI uri, HttpContext context, boolean alwaysValidate)
            throws ProtocolException {
        // A null URI is returned unchanged; no allow-list check applies to it.
        if (uri == null) return uri;

        // Lazy mode: no re-check unless the caller explicitly opts in via the context attribute.
        if (!alwaysValidate) {
            boolean wantsValidation = false;
            if (context != null) {
                Object attr = context.getAttribute(VALIDATE_ATTR);
                // Only Boolean.TRUE opts in; the string "true" or any other value leaves
                // validation off.
                wantsValidation = Boolean.TRUE.equals(attr);
            }
            if (!wantsValidation) return uri;
        }

        try {
            // The full URI string is checked, so every redirect hop is subject to the same
            // allow-list as the first request.
            OutboundUrlAllowList.check(uri.toString());
        } catch (OutboundUrlNotAllowedException e) {
            // The specific rejection reason is not carried into the message; the client sees a
            // ProtocolException and stops following redirects.
            throw new ProtocolException(RB.getString(
                SsrfValidatingRedirectStrategy.class,
                "security.outboundurl.redirect.blocked"));
        }
        return uri;
    }
}
