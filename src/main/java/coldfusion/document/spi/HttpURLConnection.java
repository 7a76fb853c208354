/*
 * Lets code written against java.net.HttpURLConnection fetch a URL through Apache HttpClient. The
 * constructor reads the current thread's URLConnectionSettings for credentials and user agent,
 * records each header both as a superclass request property and in header_data, then builds a
 * client with a socket timeout and a redirect strategy. connect checks the URL against the
 * outbound allow list and sends a GET with header_data and the thread's proxy. It keeps the
 * response, which getInputStream and getContentLength read, so connect must run before them.
 * Settings must be set on the same thread before construction and before connect.
 */
package coldfusion.document.spi;

import coldfusion.document.spi.core.URLConnectionSettings;
import coldfusion.log.CFLogs;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.security.OutboundUrlAllowList;
import coldfusion.security.OutboundUrlNotAllowedException;
import coldfusion.security.SsrfValidatingRedirectStrategy;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;
import coldfusion.wddx.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpURLConnection extends java.net.HttpURLConnection {

    private static final String DEFLATE_Q_0 = "deflate;q=0";
    private static final String CLOSE = "close";
    private static final String USER_AGENT = "User-Agent";
    private static final String AUTHORIZATION = "Authorization";
    private static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
    private static final String TE = "TE";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String CONNECTION = "Connection";
    /**
     * Built once in the constructor and closed by disconnect.
     */
    private CloseableHttpClient dhConn = null;
    private HttpClientBuilder clientBuilder;
    private RequestConfig.Builder requestBuilder;
    // Connection settings (proxy, credentials, user agent) of the current thread
    public static ThreadLocal<URLConnectionSettings> urlConnSetting = new ThreadLocal<URLConnectionSettings>();
    /**
     * In seconds; used when the runtime does not time out requests, reports a non-positive limit,
     * or cannot be queried.
     */
    private static int defaultTimeOut = 180;
    private HttpResponse resp = null;
    /**
     * Only the headers stored here go on the outgoing request; connect never reads the superclass
     * request properties.
     */
    private Hashtable<String, String> header_data = null;
    private URL url = null;
    private HttpContext localContext = null;

    @Override
    public boolean usingProxy() {
        // The thread-local is read at call time, so the answer reflects the calling thread's
        // current settings.
        URLConnectionSettings setting = urlConnSetting.get();
        if (setting == null) {
            return false;
        }
        if (setting.getProxyHost() != null) {
            return true;
        }
        return false;
    }

    @Override
    public void disconnect() {
        try {
            dhConn.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void connect() throws IOException {
        try {
            OutboundUrlAllowList.check(url.toString());
        } catch (OutboundUrlNotAllowedException e) {
            CFLogs.SERVER_LOG.warn(RB.getString(this, "HttpURLConnection.outboundUrlBlockedLog"));
            // Return a generic message rather than leaking the actual URL or network details.
            throw new IOException(RB.getString(this, "HttpURLConnection.outboundUrlBlocked"), e);
        }
        // Headers are copied out of a Hashtable, so their order on the request is not fixed.
        HttpGet request = new HttpGet(url.toString());
        Enumeration<String> e = header_data.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            String valueAtKey = header_data.get(key);
            request.addHeader(key, valueAtKey);
        }
        URLConnectionSettings setting = urlConnSetting.get();

        // A per-request config replaces the client's default config, so the default is copied
        // first to keep its timeout.
        if (setting != null && setting.getProxyHost() != null) {
            HttpHost proxy = new HttpHost(setting.getProxyHost(), setting.getProxyPort());
            // keep the default settings (socket timeout) and add the proxy
            request.setConfig(RequestConfig.copy(requestBuilder.build()).setProxy(proxy).build());
        }
        // The response is kept for getInputStream and getContentLength; redirects go through the
        // client's SsrfValidatingRedirectStrategy.
        resp = dhConn.execute(request, localContext);
    }

    public static void setCurrentConnectionSettings(URLConnectionSettings settings) {
        urlConnSetting.set(settings);
    }

    /**
     * Constructor for HttpURLConnection.
     */
    public HttpURLConnection(URL url) {
        // header_data and requestBuilder must exist before the setup methods fill them, and the
        // client is built last so it picks up the timeout they set.
        super(url);
        this.setURL(url);
        this.clientBuilder = HttpClientBuilder.create();
        this.requestBuilder = RequestConfig.custom();
        this.localContext = new BasicHttpContext();
        this.header_data = new Hashtable<String, String>();
        setupConnectionProperties();
        setupAuthorization();
        this.dhConn = this.clientBuilder.setDefaultRequestConfig(requestBuilder.build()).setRedirectStrategy(new SsrfValidatingRedirectStrategy()).build();
    }

    private void setupConnectionProperties() {
        setInstanceFollowRedirects(true);

        this.setRequestProperty(CONNECTION, CLOSE);
        this.header_data.put(CONNECTION, CLOSE);
        // ask the server not to send compressed content
        this.setRequestProperty(ACCEPT_ENCODING, DEFLATE_Q_0);
        this.header_data.put(ACCEPT_ENCODING, DEFLATE_Q_0);
        this.setRequestProperty(TE, DEFLATE_Q_0);
        this.header_data.put(TE, DEFLATE_Q_0);
        // For example, a runtime limit of 60 gives 60000 ms and a limit of 0 falls back to 180000
        // ms. An exception from the runtime service keeps the default.
        int timeout = defaultTimeOut;
        try {
            RuntimeService runtimeService = ServiceFactory.getRuntimeService();
            if(runtimeService.timeoutRequests()){
            	timeout = (int) runtimeService.getRequestTimeoutLimit();
            	timeout = (timeout > 0) ? timeout : defaultTimeOut;
            }
        } catch (Exception e) {}
        timeout*=1000;
        requestBuilder.setSocketTimeout(timeout);
    }

    /**
     * Does nothing when the thread has no settings. Proxy credentials are sent as the user name
     * alone when there is no password. Server credentials are sent only when both user name and
     * password are set. Both use Basic encoding in the runtime's default charset, and an
     * unsupported charset skips that header.
     */
    private void setupAuthorization() {
        URLConnectionSettings setting = urlConnSetting.get();
        if (setting == null) {
            return;
        }
        String charset = RuntimeServiceImpl.getDefaultCharset();
        String proxyUser = setting.getProxyUser();
        if (proxyUser != null) {
            String proxyPassword = setting.getProxyPassword();
            String auth = proxyPassword == null ? proxyUser : proxyUser + ":" + proxyPassword;
            try { 
                this.setRequestProperty(PROXY_AUTHORIZATION, "Basic " + Base64Encoder.encode(auth.getBytes(charset)));
                this.header_data.put(PROXY_AUTHORIZATION, "Basic " + Base64Encoder.encode(auth.getBytes(charset)));
            } catch (UnsupportedEncodingException e1) {
            } 
        }
        String userName = setting.getAuthUserName();
        String password = setting.getAuthPassword();
        try {
            if (userName != null && password != null) { 
                this.setRequestProperty(AUTHORIZATION, "Basic " + Base64Encoder.encode((userName + ":" + password).getBytes(charset)));
                this.header_data.put(AUTHORIZATION, "Basic " + Base64Encoder.encode((userName + ":" + password).getBytes(charset)));
            }
        } catch (UnsupportedEncodingException e) {
        }
        String userAgent = setting.getUserAgent();
        if (userAgent != null) {
            this.setRequestProperty(USER_AGENT, userAgent);
            this.header_data.put(USER_AGENT, userAgent);
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Returns null when the response has no body.
        if (resp.getEntity() != null) {
            return resp.getEntity().getContent();
        } else {
            return null;
        }
    }

    @Override
    public int getContentLength() {
        // The entity's long length is narrowed to int; the result is -1 when there is no body.
        if (resp.getEntity() != null) {
            return (int) resp.getEntity().getContentLength();
        }
        return -1;
    }

    public void setURL(URL u) {
        this.url = u;
    }
}
