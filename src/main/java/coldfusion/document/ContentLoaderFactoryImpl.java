/*
 * Factory through which the renderer creates CFContentLoader instances, giving each one the same
 * proxy, connection settings and caller access context. The settings constructor builds the proxy
 * once, from the proxy host and port, and attaches proxy authentication when a proxy user is set.
 * The context-only constructor leaves proxy and settings null. Loaders made from it therefore
 * never take the proxied http branch of openConnection.
 */
package coldfusion.document;

import coldfusion.document.spi.core.URLConnectionSettings;

import ice.net.Authentication;
import ice.net.proxy.Proxy;
import ice.storm.ContentLoader;
import ice.storm.ContentLoaderFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlContext;

public class ContentLoaderFactoryImpl implements ContentLoaderFactory 
{
    private Proxy proxy;
    private URLConnectionSettings conSettings;
	private final AccessControlContext callerContext;

	public ContentLoaderFactoryImpl(AccessControlContext callerContext)
	{
		this.callerContext = callerContext;
	}

	/**
	 * conSettings must be non-null because its proxy host is read at once; a null host leaves
	 * proxy null.
	 */
	public ContentLoaderFactoryImpl(URLConnectionSettings conSettings, AccessControlContext callerContext)
	{
		this.conSettings = conSettings;
		this.callerContext = callerContext;
		String proxyHost = conSettings.getProxyHost();
		if(proxyHost != null)
		{
			proxy = new Proxy(proxyHost, conSettings.getProxyPort());
			if(conSettings.getProxyUser() != null)
			{
				// Marking the Authentication as proxy auth makes the user and password answer the
				// proxy's challenge rather than the target server's.
				Authentication auth = new Authentication(null);
				auth.setIsProxyAuth(true);
				auth.setUserName(conSettings.getProxyUser());
				auth.setPassword(conSettings.getProxyPassword());
				proxy.setAuthentication(auth);
			}
		}

	}

    public ContentLoader createContentLoader(URL url, String mediatype) {
        return new CFContentLoader(url, mediatype, proxy, conSettings, callerContext);
    }

    public ContentLoader createContentLoader(String url, String mediatype) {	
        return new CFContentLoader(url, mediatype, proxy, conSettings, callerContext);
    }

    public ContentLoader createContentLoader(URL base, String loc, String mediatype) {
        return new CFContentLoader(base, loc, mediatype, proxy, conSettings, callerContext);
    }

    public ContentLoader createContentLoader(URLConnection urlConnection, String mediatype) {
        return new CFContentLoader(urlConnection, mediatype, proxy, conSettings, callerContext);
    }

    @Override
    public ContentLoader createContentLoader(URL base, InputStream in, String mediatype) {
        return new CFContentLoader(base, in, mediatype, proxy, conSettings, callerContext);
    }

    /**
     * Null when built with the context-only constructor or when no proxy host was configured.
     */
    public Proxy getProxy()
    {
        return proxy;
    }
}
