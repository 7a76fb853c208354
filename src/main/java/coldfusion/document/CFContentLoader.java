/*
 * Loads resources for the document renderer while gating where they may come from. openConnection
 * first runs every http or https URL through the outbound allow list and fails with an IOException
 * when it is refused. Plain http with a proxy or an auth user name then gets a dedicated HTTP
 * connection, chosen by a system property. Every other URL is opened by the superclass and passed
 * through a sandbox file check. A refused read is answered by a placeholder connection that serves
 * fixed PNG bytes.
 */
package coldfusion.document;

import coldfusion.document.spi.core.URLConnectionSettings;
import coldfusion.log.CFLogs;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.security.OutboundUrlNotAllowedException;
import coldfusion.util.RB;
import coldfusion.vfs.SandboxFileGuard;

import ice.net.HttpURLConnection;
import ice.net.proxy.Proxy;
import ice.storm.ContentLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlContext;
import java.util.Base64;

public class CFContentLoader
extends ContentLoader
{
	private coldfusion.document.spi.core.URLConnectionSettings connSettings;
	private Proxy proxy;
	private AccessControlContext callerContext;
	/**
	 * Read once when the class loads; Boolean.getBoolean is true only when the property's value is
	 * "true", ignoring case.
	 */
	private static boolean useIce = Boolean.getBoolean("coldfusion.document.useIceHttpConnection");

	/**
	 * Each constructor mirrors one ContentLoader overload and then stores the same three extra
	 * values through init.
	 */
	public CFContentLoader(URL url, String mediatype, Proxy proxy, URLConnectionSettings connSettings, AccessControlContext callerContext)
	{
		super(url, mediatype);
		init(proxy, connSettings, callerContext);
	}

	private void init(Proxy proxy, URLConnectionSettings connSettings, AccessControlContext callerContext)
	{
		this.proxy = proxy;
		this.connSettings = connSettings;
		this.callerContext = callerContext;
	}

	public CFContentLoader(String url, String mediatype, Proxy proxy, URLConnectionSettings connSettings, AccessControlContext callerContext)
	{
		super(url, mediatype);
		init(proxy, connSettings, callerContext);
	}

	public CFContentLoader(URL base, String loc, String mediatype, Proxy proxy, URLConnectionSettings connSettings, AccessControlContext callerContext)
	{
		super(base, loc, mediatype);
		init(proxy, connSettings, callerContext);
	}

	public CFContentLoader(URLConnection urlc, String mediatype, Proxy proxy, URLConnectionSettings connSettings, AccessControlContext callerContext)
	{
		super(urlc, mediatype);
		init(proxy, connSettings, callerContext);
	}

	public CFContentLoader(URL base, InputStream in, String mediatype, Proxy proxy, URLConnectionSettings connSettings, AccessControlContext callerContext)
	{
		super(base, in, mediatype);
		init(proxy, connSettings, callerContext);
	}

	protected URLConnection openConnection(URL url) throws IOException
	{
		String protocol = url.getProtocol();
		if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
			try
			{
				OutboundUrlAllowList.check(url.toString());
			}
			catch (OutboundUrlNotAllowedException e)
			{
				// Log the blocked request without exposing the raw URL itself.
				CFLogs.SERVER_LOG.warn(RB.getString(this, "CFContentLoader.outboundUrlBlockedLog"));
				// Wrapping the refusal as an IOException makes it look to the renderer like any
				// failed fetch; the allow-list exception is kept as the cause.
				throw new IOException(RB.getString(this, "CFContentLoader.outboundUrlBlocked"), e);
			}
		}

		// Only the scheme "http" is matched here, so an https URL always takes the superclass path
		// below, even when a proxy or credentials are configured.
		if (url.getProtocol().equalsIgnoreCase("http") && (proxy != null || (connSettings != null && connSettings.getAuthUserName() != null))) {
			if (useIce) {
				HttpURLConnection httpURLConnection = new HttpURLConnection(url);
				if (proxy != null) {
					httpURLConnection.setProxy(proxy);
				}
				return httpURLConnection;
			} else {
				// The settings reach the connection through a static setter called just before it
				// is built, not through the constructor.
				coldfusion.document.spi.HttpURLConnection.setCurrentConnectionSettings(connSettings);
				coldfusion.document.spi.HttpURLConnection httpConn = new coldfusion.document.spi.HttpURLConnection(url);
				httpConn.connect();
				return httpConn;
			}
		} else {

			// This is the path for file and other local URLs, and for http without a proxy or auth
			// user.
			URLConnection conn = super.openConnection(url);
			try
			{
				SandboxFileGuard.check(conn, callerContext);
			}
			catch (SecurityException e)        // reads blocked for sandboxed callers
			{
				CFLogs.SERVER_LOG.warn(RB.getString(this, "CFContentLoader.sandboxReadBlockedLog"));
				// Returning a placeholder instead of throwing lets the document keep rendering,
				// with the blocked resource replaced by the fixed image bytes.
				return (new BlockedResourceConnection(url));
			}
			if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
			{
				if (conn instanceof java.net.HttpURLConnection)
				{
					((java.net.HttpURLConnection) conn).setInstanceFollowRedirects(false);   // disable automatic redirects
				}
			}
			return conn;
		}
	}
	
	// URLConnection that returns a stream with a 1 pixel png instead of the blocked resource.
	// The png is encoded to Base64 in case images that support transparency are required.
	private static final class BlockedResourceConnection extends URLConnection
	{
		/**
		 * Decoded once when the nested class initialises and shared by every placeholder
		 * connection.
		 */
		private static final byte[] BLANK_PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
		 
		BlockedResourceConnection(URL url)
		{
			super(url);
		}

		public void connect()
		{
			// NO-OP
		}

		/**
		 * A new stream on each call, so every reader starts at the first byte of the shared array.
		 */
		public InputStream getInputStream()
		{
			return new ByteArrayInputStream(BLANK_PNG);
		}
	}
}
