/*
 * Renders HTML from a string, a URL or a file through a StormBase engine into a hidden
 * DocumentFrame, then hands that frame to an Exporter along with the document, section, header,
 * footer and page-number settings. Each processContent overload builds a ContentLoader and ends in
 * the ContentLoader version. That version installs a viewport callback and blocks on a Waiter
 * until the render-done tracker or an authentication failure posts a result, then exports. HTTP
 * authentication is answered by one static listener that reads per-thread credentials, which
 * processContent sets before rendering and clears afterwards.
 */
package coldfusion.document;

import coldfusion.document.pdf.PdfDocumentWriter;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentSectionProperties;
import coldfusion.document.spi.DocumentWriter;
import coldfusion.document.spi.Exporter;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.document.spi.PageNoCallbackHandler;
import coldfusion.document.spi.core.URLConnectionSettings;
import coldfusion.log.CFLogs;
import coldfusion.util.Waiter;
import coldfusion.vfs.VFSFileFactory;

import com.icesoft.util.trackers.RenderDoneTracker;
import com.icesoft.util.trackers.RenderDoneTrackerListener;

import ice.net.Authentication;
import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.HttpURLConnection;
import ice.net.proxy.Proxy;
import ice.storm.ContentLoader;
import ice.storm.HistoryEntry;
import ice.storm.HistoryManager;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentProcessor {

	private StormBase _stormBase = null;
	private DocumentProperties docProps;
	private HeaderFooterContentProvider headerContentProvider;
	private PageNoCallbackHandler pageNoCallbackHandler;
	private DocumentSectionProperties docSectionProps;
	private Exporter exporter;
	/**
	 * Defaults to 0 and is passed unchanged to Waiter.getResponse and to any TimeOutException.
	 */
	private long requestTimeOut = 0L;
	private URLConnectionSettings connSettings;
	private Proxy proxy;
	/**
	 * Handed to the content loader factory and to every CFContentLoader built here, so loading
	 * runs with the context captured at construction.
	 */
	private final AccessControlContext callerContext;
	/**
	 * Inheritable, so any thread started by the rendering thread while a value is set begins with
	 * the same AuthenticationData; the static listener reads it to answer authentication
	 * challenges.
	 */
	private static ThreadLocal authenticationThreadLocal = new InheritableThreadLocal();
	private HeaderFooterContentProvider footerContentProvider;

	static {
		// Route HTTP authentication requests through the per-thread credentials
		AuthenticationManager authManager = new AuthenticationManager();
		// The manager is set globally for all HttpURLConnections, not per instance; the
		// thread-local is what separates one processor's credentials from another's.
		authManager.addAuthenticationListener(new IceAuthenticationListener());
		HttpURLConnection.setGlobalAuthenticationManager(authManager);
	}

	public DocumentProcessor() {
		// With this constructor connSettings is never null; only the three-argument constructor
		// can receive null.
		this(new URLConnectionSettings());
	}

	public DocumentProcessor(URLConnectionSettings connSettings) {
		// The access context is captured here, at construction, not when processContent runs.
		this(connSettings, AccessController.getContext());
	}

	public DocumentProcessor(URLConnectionSettings connSettings, AccessControlContext callerContext) {
		this.connSettings = connSettings;
		this.callerContext = callerContext;
		_stormBase = new StormBase();
		HistoryManager historyManager = _stormBase.getHistoryManager();
		// The default history manager is detached from property events and replaced with a no-op
		// one, so rendering records no navigation history.
		_stormBase.removePropertyChangeListener(historyManager, null);
		_stormBase.setHistoryManager(new DummyHistoryManager());
		this.exporter = new DocumentExporter();
		// The proxy is taken from the factory once and reused by every CFContentLoader this
		// instance creates.
		ContentLoaderFactoryImpl contentLoaderFactory = (connSettings == null) ? new ContentLoaderFactoryImpl(callerContext) : new ContentLoaderFactoryImpl(connSettings, callerContext);
		proxy = contentLoaderFactory.getProxy();
		_stormBase.setContentLoaderFactory(contentLoaderFactory);
	}

	public void setDocumentProperties(DocumentProperties docProps) {
		this.docProps = docProps;
	}

	public void setHeaderContentProvider(HeaderFooterContentProvider headerContentProvider) {
		this.headerContentProvider = headerContentProvider;
	}

	public void setFooterContentProvider(HeaderFooterContentProvider footerContentProvider) {
		this.footerContentProvider = footerContentProvider;
	}

	public void setPageNoCallbackHandler(PageNoCallbackHandler pageNoCallbackHandler) {
		this.pageNoCallbackHandler = pageNoCallbackHandler;
	}

	public void setDocSectionProps(DocumentSectionProperties docSectionProps) {
		this.docSectionProps = docSectionProps;
	}

	public void setExporter(Exporter exporter) {
		this.exporter = exporter;
	}

	public void setRequestTimeOut(long requestTimeOut) {
		this.requestTimeOut = requestTimeOut;
	}

	public void processContent(String content, URL baseUrl, String charset, List sectionQueue) throws Exception {
		InputStream in = null;
		// If the charset name is unsupported, the bytes use the platform default, yet the content
		// type below still declares the requested charset.
		try {
			in = new ByteArrayInputStream(content.getBytes(charset));
		}
		catch (UnsupportedEncodingException ueex) {
			// Fall back to the platform default encoding
			in = new ByteArrayInputStream(content.getBytes());
		}
		// baseUrl serves both as the loader's location and, later, as the frame's base URL.
		ContentLoader cl = new CFContentLoader(baseUrl, in, "text/html; charset=" + charset, proxy, connSettings, callerContext);

		processContent(cl, baseUrl, sectionQueue);
	}

	public void processContent(URL url, String charset, String mimeType, URL baseUrl, List sectionQueue) throws Exception {
		String contentType = null;
		// For example, "text/html" and "UTF-8" give "text/html; charset=UTF-8", a charset alone
		// gives "charset=UTF-8", a mime type alone is used as is, and neither gives null.
		if (mimeType != null && charset != null) {
			contentType = mimeType + "; charset=" + charset;
		}
		else if (charset != null) {
			contentType = "charset=" + charset;
		}
		else {
			contentType = mimeType;
		}

		ContentLoader cl = new CFContentLoader(url, contentType, proxy, connSettings, callerContext);

		// The header must be added before the connection opens, since URLConnection rejects
		// request properties once it is connected.
		setUserAgent(cl);
		processContent(cl, baseUrl, sectionQueue);
	}

	private void setUserAgent(ContentLoader cl) {
		URLConnection uc = cl.getURLConnection();
		String userAgent = (connSettings == null) ? null : connSettings.getUserAgent();
		// Falls back to "ColdFusion" when there are no settings or no user agent is configured.
		userAgent = (userAgent == null) ? "ColdFusion" : userAgent;
		uc.addRequestProperty("User-Agent", userAgent);

	}

	public void processContent(File file, String charset, String mimeType, URL baseUrl, List sectionQueue) throws Exception {
		InputStream in = null;
		try {
			in = VFSFileFactory.getInputStream(file.getAbsolutePath());

			// A missing mime type becomes "text/html", so "UTF-8" yields "text/html;
			// charset=UTF-8".
			mimeType = (mimeType == null) ? "text/html" : mimeType;
			mimeType += "; charset=" + charset;

			ContentLoader cl = new CFContentLoader(file.toURL(), in, mimeType, proxy, this.connSettings, callerContext);

			processContent(cl, baseUrl, sectionQueue);
		}
		finally {
			// The stream stays open until rendering and export finish, because the ContentLoader
			// call blocks until then.
			if (in != null) {
				in.close();
			}
		}
	}

	public void processContent(ContentLoader cl, URL baseUrl, List sectionQueue) throws TimeOutException, RenderException, Exception {
		try {
			Waiter taskwaiter = new Waiter();
			// The viewport name comes from the thread name, e.g. thread "worker-3" gives
			// "CFDOCUMENTworker-3".
			String id = "CFDOCUMENT" + Thread.currentThread().getName();
			DocumentViewportCallback dvc = new DocumentViewportCallback(taskwaiter);
			_stormBase.setViewportCallback(dvc);
			_stormBase.setComponentToolkitName("swing");
			AuthenticationData authData = null;
			// Credentials are installed only when a user name is configured, and before
			// renderContent, so the listener can see them during loading.
			if (connSettings != null && connSettings.getAuthUserName() != null) {
				authData = new AuthenticationData(connSettings.getAuthUserName(), connSettings.getAuthPassword(), dvc);
				authenticationThreadLocal.set(authData);
			}
			try {
				_stormBase.renderContent(cl, id);
				Object msg;
				try {
					// Blocks until the tracker or authenticationFailed posts a response; an
					// interruption is reported as a TimeOutException carrying the configured
					// timeout.
					msg = taskwaiter.getResponse(requestTimeOut);
				}
				catch (InterruptedException e) {
					throw new TimeOutException(requestTimeOut);
				}

				// A null response means rendering finished; a non-null one is an error message, or
				// the rejected URL when authentication failed, so that case is checked first.
				if (msg != null) {
					if (authData != null && authData.isAuthFailed()) {
						throw new AuthenticationFailedException(authData.authFailedURL);
					}
					else {
						throw new RenderException(msg.toString());
					}
				}
				// The frame is created by the callback's createTopLevelContainer; all settings are
				// copied onto it just before export.
				DocumentFrame frame = dvc.getBrowserPanel();

				frame.setBaseURL(baseUrl);
				frame.setDocumentProperties(this.docProps);
				frame.setDocumentSectionProperties(this.docSectionProps);
				frame.setHeaderContentProvider(this.headerContentProvider);
				frame.setFooterContentProvider(this.footerContentProvider);
				frame.setPageNoCallbackHandler(this.pageNoCallbackHandler);
				frame.exportContent(exporter, sectionQueue);
				// The viewport is only released when there is no section queue; with a queue, the
				// frame and engine stay alive for later sections.
				if (sectionQueue == null)
					dvc.dispose();
			}
			catch (Exception ex) {
				CFLogs.SERVER_LOG.error(ex);
				// Loading is stopped and the engine suspended before the error is rethrown to the
				// caller.
				_stormBase.stopLoading(dvc.getViewportName());
				_stormBase.suspend();
				throw ex;
			}

		}
		finally {
			// With a null sectionQueue the engine is disposed and the field nulled, so this
			// instance needs replacing before any further processContent call.
			if (_stormBase != null && sectionQueue == null) {
				_stormBase.dispose();
				_stormBase = null;
			}
			// Cleared in every case, so credentials never carry over to later work on this thread.
			authenticationThreadLocal.set(null);
		}
	}

	/**
	 * Needs docProps to be set; only a PDF writer supplies links, and any other writer gets an
	 * empty immutable list.
	 */
	public List getLinks() throws Exception {
		DocumentWriter writer = docProps.getWriter();
		if (writer instanceof PdfDocumentWriter) {
			return ((PdfDocumentWriter) writer).getLinks();
		}
		return Collections.EMPTY_LIST;
	}

	public static class RenderException extends Exception {
		public RenderException(String message) {
			super(message);
		}
	}

	/**
	 * Carries the URL whose credentials were rejected, as recorded by AuthenticationData.
	 */
	public static class AuthenticationFailedException extends Exception {

		private URL url;

		public AuthenticationFailedException(URL url) {
			this.url = url;
		}

		public URL getURL() {
			return url;
		}
	}

	/**
	 * Carries the timeout value that was in force when the wait was interrupted.
	 */
	public static class TimeOutException extends Exception {
		private long timeout;

		public TimeOutException(long timeout) {
			this.timeout = timeout;
		}

		public long getTimeout() {
			return timeout;
		}
	}

	/**
	 * The engine calls init and then createTopLevelContainer; the callback builds the hidden frame
	 * once and registers a tracker that posts the render outcome to the shared Waiter.
	 */
	private static class DocumentViewportCallback implements ViewportCallback {

		private StormBase stormBase;
		private DocumentFrame browserFrame;
		private String viewportId = null;
		private Waiter taskwaiter = null;

		public DocumentViewportCallback(Waiter taskwaiter) {
			this.taskwaiter = taskwaiter;
		}

		public DocumentFrame getBrowserPanel() {
			return browserFrame;
		}

		public String getViewportName() {
			return viewportId;
		}

		public void processViewportMessage(Viewport viewport, String messageName, Object addArg, Object value) {

		}

		public Container createTopLevelContainer(final Viewport viewport) {

			// The id is kept for stopLoading and dispose.
			viewportId = viewport.getId();

			// Only one frame per callback; a later call for another viewport reuses it.
			if (browserFrame == null) {

				browserFrame = new DocumentFrame(stormBase, viewport);
				browserFrame.setVisible(false);

			}
			//register a callback with Render Done Tracker
			RenderDoneTracker rt = new RenderDoneTracker(viewport.getId());
			rt.addTrackerListener(new RenderDoneTrackerListener() {
				// Type 0 posts null (success); types 1 and 2 post the message and drop the frame;
				// any other type posts nothing.
				public void renderingDone(String viewportId, int resolutionType, String msg) {
					// 0: rendering finished, 1 and 2: rendering aborted with a message
					if (resolutionType == 0) {
						taskwaiter.setResponse(null);
					}
					else if (resolutionType == 1) {
						taskwaiter.setResponse(msg);
						disposeTopLevelContainer(stormBase.findViewportByName(viewportId));
					}
					else if (resolutionType == 2) {
						taskwaiter.setResponse(msg);
						disposeTopLevelContainer(stormBase.findViewportByName(viewportId));
					}
				}
			});
			// The tracker receives engine property changes only for this viewport id.
			this.stormBase.addPropertyChangeListener(rt, viewport.getId());
			return browserFrame.getPanel();
		}

		/**
		 * The viewport argument is ignored; the frame is hidden and dropped, after which
		 * getBrowserPanel returns null.
		 */
		public void disposeTopLevelContainer(Viewport viewport) {
			if (browserFrame != null) {
				browserFrame.setVisible(false);
				browserFrame = null;
			}
		}

		public void init(StormBase stormBase) {
			this.stormBase = stormBase;
		}

		/**
		 * Posting the URL makes processContent's response non-null, ending its wait.
		 */
		public void authenticationFailed(URL url) {
			taskwaiter.setResponse(url);
			disposeTopLevelContainer(null);
		}

		protected void dispose() {
			disposeTopLevelContainer(stormBase.findViewportByName(viewportId));
		}
	}

	/**
	 * Every query reports empty history: zero sizes, null arrays and false for navigation checks.
	 */
	private static class DummyHistoryManager implements HistoryManager {

		public void propertyChange(PropertyChangeEvent evt) {
		}

		public void setBackHistorySize(int size) {
		}

		public void setForwardHistorySize(int size) {
		}

		public int getBackHistorySize() {
			return 0;
		}

		public int getForwardHistorySize() {
			return 0;
		}

		public String[] getBackHistory(String viewportName) {
			return null;
		}

		public String[] getForwardHistory(String viewportName) {
			return null;
		}

		public HistoryEntry[] getBackEntries(String viewportName) {
			return null;
		}

		public HistoryEntry[] getForwardEntries(String viewportName) {
			return null;
		}

		public HistoryEntry addToForwardHistory(String viewportName, String url, int viewType) {
			return null;
		}

		public HistoryEntry addToBackHistory(String viewportName, String url, int viewType) {
			return null;
		}

		public String getCurrentLocation(String viewportName) {
			return null;
		}

		public void reload(String viewportName) {
		}

		public void goBack(String viewportName) {
		}

		public void goBack(String viewportName, int steps) {
		}

		public void goForward(String viewportName) {
		}

		public void goForward(String viewportName, int steps) {
		}

		public void goingSomewhere(ContentLoader contentLoader, String viewportName) {
		}

		public boolean canGoBack(String viewportName) {
			return false;
		}

		public boolean canGoForward(String viewportName) {
			return false;
		}

		public void clearAllHistories() {

		}

		public void clearHistoryForViewport(Viewport viewport) {
		}
	}

	/**
	 * Holds one thread's credentials and the URLs they have already been offered to, so each URL
	 * gets the credentials only once.
	 */
	private static class AuthenticationData {

		private String userName;
		private String password;
		private DocumentViewportCallback callback;
		private Set urlSet = new HashSet();
		/**
		 * URL that fails to authenticate
		 */
		private URL authFailedURL;

		public AuthenticationData(String userName, String password, DocumentViewportCallback callback) {
			super();
			this.userName = userName;
			this.password = password;
			this.callback = callback;
		}

		/**
		 * @return Returns the userName.
		 */
		public String getUserName() {
			return userName;
		}

		/**
		 * @return Returns the password.
		 */
		public String getPassword() {
			return password;
		}

		public boolean authenticationTried(URL url) {
			return urlSet.contains(url);
		}

		public void addURL(URL url) {
			urlSet.add(url);
		}

		/**
		 * Records the rejected URL, which isAuthFailed reports, and unblocks processContent
		 * through the callback.
		 */
		void authenticationFailed(URL url) {
			this.authFailedURL = url;
			callback.authenticationFailed(url);
		}

		boolean isAuthFailed() {
			return (authFailedURL != null);
		}

	}

	private static class IceAuthenticationListener implements AuthenticationListener {

		public void onAuthenticationEvent(AuthenticationEvent authenticationEvent) {

			Authentication authentication = authenticationEvent.getAuthentication();
			AuthenticationData authData = (AuthenticationData) authenticationThreadLocal.get();
			// Threads without AuthenticationData leave the challenge untouched.
			if (authData != null) {
				URL url = authentication.getUrl();
				// For example, when URL U first challenges, the credentials are supplied and U is
				// remembered; a second challenge for U means they were rejected, so the listener
				// gives up and processContent throws AuthenticationFailedException(U).
				if (!authData.authenticationTried(url)) {
					authentication.setUserName(authData.getUserName());
					authentication.setPassword(authData.getPassword());
					authData.addURL(url);
				}
				else {
					authentication.setGiveUp(true);
					authData.authenticationFailed(url);
				}
			}
		}
	}

}
