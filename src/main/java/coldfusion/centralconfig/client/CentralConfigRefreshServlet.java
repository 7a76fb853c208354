/*
 * Receives trigger requests from a central configuration server and applies them on this node. GET
 * and POST both check the shared secret key in constant time, record the request's server port and
 * context path through CentralConfigClientUtil, and then check that the caller's address belongs
 * to the configured peer. POST then runs a cache-clearing button action and, when the node follows
 * the latest version, restarts the services behind a named configuration module. GET handles node
 * lifecycle commands, metadata queries, peer registration and a full reload. Failures are logged
 * rather than returned, and rejections answer with a JSON error body.
 */
package coldfusion.centralconfig.client;

import coldfusion.log.CFLogs;
import coldfusion.mobile.MobileServlet;
import coldfusion.runtime.ServletConfigWrapper;
import coldfusion.server.Service;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.UpdateService;

import com.restfb.json.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CentralConfigRefreshServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Checks run in a fixed order: the secret key first, so port and context are recorded only for
	 * callers that hold it; then CCS availability, the source address and the server id; only then
	 * the actions. Any Throwable is logged and the response is left empty.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			if(!validateRequest(request)){
				sendError(response);
				return;
			}
			initPort(request.getServerPort());
			initContext(request);
			// When CCS is not available, the request is dropped silently with no error body.
			if(!CentralConfigClientUtil.isCCSAvailaible()){
				return;
			}
			if(!validateHost(request)){
				sendError(response);
				return;
			}
			
			if(sameServer(request)){
				return;
			}
			
			// Both steps run on every accepted POST, so one request can carry an action and a
			// module, and each part acts on its own.
			doButtonAction(request);
			doNeoAction(request);
		} catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
		}
	}

	 private boolean sameServer(final HttpServletRequest request) {
	     // Integer.parseInt throws on a missing or non-numeric serverid; doPost's catch then logs
	     // it and no action runs.
	     final int serverId = Integer.parseInt(request.getParameter(CentralConfigClientConstants.SERVER_ID));
	     if (serverId == ServiceBase.serverId) {
	        return true;
	     }

	    return false;
	}

	/**
	 * Returns without acting unless the current version is the latest marker -1, a module name is
	 * given, and CentralConfigClientUtil allows that module and does not exclude it. The request
	 * body is read whole, its lines joined with the platform separator, and passed to reloadModule
	 * as a single-module reload.
	 */
	private void doNeoAction(HttpServletRequest request) throws Exception {
		
		if(!CentralConfigClientUtil.getCurrentVersion().equals(CentralConfigClientConstants.LATEST_VERSION)){
			return;
		}
		
		String module 	= request.getParameter("module");
		if(module == null) {
			return;
		}
		//Only modules that CCS is allowed to manage and that are not excluded may be reloaded.
		if (!CentralConfigClientUtil.isModuleAllowedInCCS(module) || CentralConfigClientUtil.excludeFile(module)) {
			CFLogs.SECURITY_LOG.error("Rejected CCS module reload for disallowed/excluded module: " + module);
			return;
		}
		
		String body = request.getReader().lines()
				  .collect(Collectors.joining(System.lineSeparator()));
			 
		reloadModule(module, body, false);
		
		
	}

	/**
	 * Maps the action parameter to one cache or mobile call; an absent or unknown action does
	 * nothing. Boolean.valueOf turns a missing or non-true param1 into false, so enablecors with
	 * no param1 calls enableCORS(false).
	 */
	private void doButtonAction(HttpServletRequest request) {
		String action = request.getParameter(CentralConfigClientConstants.ACTION);
		if(action != null){
			
			if(action.equals(CentralConfigClientConstants.ENABLECORS_ACTION)){
				boolean param = Boolean.valueOf(request.getParameter(CentralConfigClientConstants.PARAM1));
				MobileServlet.enableCORS(param);
			}
			else if(action.equals(CentralConfigClientConstants.SETMOBILECONTEXT_ACTION)){
				String param = request.getParameter(CentralConfigClientConstants.PARAM1);
				MobileServlet.setMobileRestMapping(param);
			}
			else if(action.equals(CentralConfigClientConstants.CLEARCOMPONENTCACHE_ACTION)){
				ServiceFactory.getRuntimeService().clearComponentCache(false);
			}
			else if(action.equals(CentralConfigClientConstants.CLEARFOLDERCACHE_ACTION)){
				String param = request.getParameter(CentralConfigClientConstants.PARAM1);
				ServiceFactory.getRuntimeService().clearTemplateFolderFromCache(param,false);
			}
			else if(action.equals(CentralConfigClientConstants.CLEARTRUSTEDCACHE_ACTION)){
				ServiceFactory.getRuntimeService().clearTrustedCache(false);
			}
			else if(action.equals(CentralConfigClientConstants.CLEARQUERYCACHE_ACTION)){
				ServiceFactory.getDataSourceService().purgeQueryCache(false);
			}
		}
	}

	/**
	 * Records the port this request arrived on as the node's host port; it is called on each
	 * request that passes the key check, before the source check.
	 */
	private void initPort(int port) {
		CentralConfigClientUtil.initHostport(port);
	}

	private void initHostname(HttpServletRequest request) {
		String hostname = request.getParameter(CentralConfigClientConstants.HOST_NAME);
		CentralConfigClientUtil.initHostname(hostname);
	}

	/**
	 * Once a peer exists, the caller must match one of the addresses that the stored server name
	 * resolves to at call time.
	 */
	private boolean validateHost(HttpServletRequest request){
		//Fail closed until a peer has been configured on this node.
		if (!CentralConfigClientUtil.isPeerConfigured()) {
			CFLogs.SECURITY_LOG.error("Rejected CCS request: no CCS peer has been configured on this node yet.");
			return false;
		}
		return sourceMatchesServer(request, CentralConfigClientUtil.getServer());
	}

	/**
	 * Validates that the request's source address matches the given expected server (resolved to all of its
	 * IPs on each call).
	 *
	 * Package-private so the "add" flow can bind the calling IP to the server being registered.
	 */
	boolean sourceMatchesServer(HttpServletRequest request, String expectedServer) {
		String remoteAddr = request.getRemoteAddr();
		if (remoteAddr != null && expectedServer != null && !expectedServer.isEmpty()) {
			try {
				InetAddress actualAddress = InetAddress.getByName(remoteAddr);
				InetAddress[] expectedAddresses = InetAddress.getAllByName(expectedServer);
				for(InetAddress address : expectedAddresses) {
					if(address.equals(actualAddress)) {
						return true;
					}
				}
			} catch (UnknownHostException e) {
				CFLogs.SECURITY_LOG.error(e);
			}
		}

		CFLogs.SECURITY_LOG.error("Rejected CCS request: source " + remoteAddr + " does not match configured peer " + expectedServer);
		return false;
	}
	/**
	 * Constant-time string equality, used for shared-secret (CCS secret key) comparisons to avoid
	 * leaking the key through timing.
	 *
	 * @param a first value (may be null)
	 * @param b second value (may be null)
	 * @return true only if both values are non-null, non-empty, and identical
	 */
	static boolean constantTimeEquals(String a, String b) {
		if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
			return false;
		}
		byte[] aBytes = a.getBytes(StandardCharsets.UTF_8);
		byte[] bBytes = b.getBytes(StandardCharsets.UTF_8);
		return MessageDigest.isEqual(aBytes, bBytes);
	}

	/**
	 * The stored key is fetched from CentralConfigClientUtil on every call, so a key changed there
	 * applies to the next request.
	 */
	private boolean validateRequest(HttpServletRequest request) {
		String secretKey = request.getParameter(CentralConfigClientConstants.SECRET_KEY);
		return constantTimeEquals(secretKey, CentralConfigClientUtil.getSecretKey());
	}

	/**
	 * Authenticates, records port and context, then checks the source. Normally this is the
	 * configured peer; for add and validate-key while bootstrap is allowed, it is the server named
	 * in the request's own server parameter. A request with no action ends there with an empty
	 * response.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			
			if(!validateRequest(request)){
				sendError(response);
				return;
			}
			
			initPort(request.getServerPort());
			initContext(request);
			
			String action = request.getParameter(CentralConfigClientConstants.ACTION);

			//"add", and the key check the CCS server sends just before it, are allowed before this node has any peer,
			//but only while peer-bootstrap is allowed.
			//For that request the source is bound to the server being registered instead of the configured peer.
			//The shared-secret validation above applies in both cases.
			boolean isBootstrapAddNode = (CentralConfigClientConstants.ADD_NODE.equals(action)
					|| CentralConfigClientConstants.VALIDATE_KEY.equals(action))
					&& CentralConfigClientUtil.isPeerBootstrapAllowed();
			final boolean validSource = isBootstrapAddNode
					? sourceMatchesServer(request, request.getParameter(CentralConfigClientConstants.CCS_SERVER))
					: validateHost(request);
			if (!validSource) {
				sendError(response);
				return;
			}

			if(null == action) {
				return;
			}
			// The currentversion key carries the load-from version, not getCurrentVersion.
			if(action.equals(CentralConfigClientConstants.METADATA)){
				JsonObject jobj = new JsonObject();
				jobj.put(CentralConfigClientConstants.CCS_CURRENT_VERSION, CentralConfigClientUtil.getLoadVersionFrom());
				jobj.put(CentralConfigClientConstants.CCS_ENABLED, CentralConfigClientUtil.isEnabled());
				jobj.put(CentralConfigClientConstants.CCS_ENV, CentralConfigClientUtil.getEnv());
				jobj.put(CentralConfigClientConstants.CCS_CLUSTER_NAME, CentralConfigClientUtil.getClusterName());
				response.getWriter().print(jobj);
				return;
			}
			else if(action.equals(CentralConfigClientConstants.DISABLE_NODE)){
				// Audit CCS-origin state changes.
				CFLogs.AUDIT_LOG.info("CCS node disabled via trigger request from " + request.getRemoteAddr());
				CentralConfigClientUtil.setEnabled("false");
				return;
			}
			else if(action.equals(CentralConfigClientConstants.ENABLE_NODE)){
				CFLogs.AUDIT_LOG.info("CCS node enabled via trigger request from " + request.getRemoteAddr());
				CentralConfigClientUtil.setEnabled("true");
				return;
			}
			else if(action.equals(CentralConfigClientConstants.DELETE_NODE)){
				// Delete only disables the node; no configuration is removed here.
				CFLogs.AUDIT_LOG.info("CCS node deleted via trigger request from " + request.getRemoteAddr());
				CentralConfigClientUtil.setEnabled("false");
				return;
			}
			else if(action.equals(CentralConfigClientConstants.ADD_NODE)){
			   if(!validateRequest(request)){
                  sendError(response);
                  return;
			   }
			   String requestedServer = request.getParameter(CentralConfigClientConstants.CCS_SERVER);
			   //A blank/absent server is rejected.
			   if(requestedServer == null || requestedServer.trim().length() == 0) {
				  CFLogs.SECURITY_LOG.error("Rejected CCS add-node request: missing/blank server parameter from " + request.getRemoteAddr());
				  sendError(response);
				  return;
			   }
			   //Prevent a protocol downgrade (https -> http) or any change of CCS node transport once a peer is established.
			   String requestedProtocol = request.getParameter(CentralConfigClientConstants.CCS_SERVER_PROTOCOL);
			   // Example: with a peer stored as https, a request with protocol http or any other
			   // value is rejected. Omitting protocol passes this check, and initCCSDetails then
			   // keeps the stored protocol. The comparison ignores case, so HTTPS matches https.
			   if(CentralConfigClientUtil.isPeerConfigured() && requestedProtocol != null && !requestedProtocol.isEmpty()
					&& !requestedProtocol.equalsIgnoreCase(CentralConfigClientUtil.getCcsServerProtocol())) {
				  CFLogs.SECURITY_LOG.error("Rejected CCS add-node request: protocol change from "
					+ CentralConfigClientUtil.getCcsServerProtocol() + " to " + requestedProtocol
					+ " while a CCS peer is configured, from " + request.getRemoteAddr());
				  sendError(response);
				  return;
			   }
			   CFLogs.AUDIT_LOG.info("CCS peer registered via trigger request from " + request.getRemoteAddr() + ": server=" + request.getParameter(CentralConfigClientConstants.CCS_SERVER) + " port=" + request.getParameter(CentralConfigClientConstants.CCS_PORT) + " protocol=" + requestedProtocol);
			   // Peer details are written first and the node is enabled last; if a step in between
			   // throws, doGet's catch only logs it and the enabled state stays as it was.
			   initHostname(request);
			   initCCSDetails(request);
			   CentralConfigClientUtil.setEnabled("true");
			   return;
			}
			else if(action.equals(CentralConfigClientConstants.RELOADALL)){
				reloadAllModules();
				return;
			}
			else if(action.equals(CentralConfigClientConstants.VALIDATE_KEY)){
				// A matching key returns an empty response; a mismatch returns the invalidkey
				// error body.
				if(validateRequest(request)){
					return;
				}
				sendError(response);
				return;
			}
			else if(action.equals(CentralConfigClientConstants.CCS_UP)){
				CentralConfigClientUtil.setCCSServerStatus(true);
				return;
			}
			else if(action.equals(CentralConfigClientConstants.CCS_DOWN)){
				CentralConfigClientUtil.setCCSServerStatus(false);
				return;
			}
			else if(action.equals(CentralConfigClientConstants.RESTART_NODE)){
				CentralConfigClientUtil.restartServer();
			}
			
			
		} catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
		}

	}

	private void initContext(HttpServletRequest request) {
		
		// Takes the first path segment as the context. Example: /app/ccs/trigger splits into
		// empty, app, ccs and trigger, so the context is app; /ccs splits into only two parts and
		// leaves the context unchanged.
		if(request.getRequestURI() != null){
			String[] uriSplit = request.getRequestURI().split("/");
			if(uriSplit.length > 2){
				String context = uriSplit[1];
				CentralConfigClientUtil.initContext(context);
			}
		}
	}

	/**
	 * Writes the invalidkey error as the body for every kind of rejection; no HTTP status is set
	 * here, and a write failure is only printed.
	 */
	private void sendError(HttpServletResponse response) {
		JsonObject jobj = new JsonObject();
		jobj.put(CentralConfigClientConstants.ERROR, CentralConfigClientConstants.INVALID_KEY);
		try {
			response.getWriter().print(jobj);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Server and port are stored as given, even if null; protocol is stored only when present and
	 * non-empty, otherwise the earlier protocol stays.
	 */
	private void initCCSDetails(HttpServletRequest request) {
	
		String server = request.getParameter(CentralConfigClientConstants.CCS_SERVER);
		String port   = request.getParameter(CentralConfigClientConstants.CCS_PORT);
		String protocol = request.getParameter(CentralConfigClientConstants.CCS_SERVER_PROTOCOL);
		
		CentralConfigClientUtil.setServer(server);
		CentralConfigClientUtil.setPort(port);
		if (protocol != null && !protocol.isEmpty()){
			CentralConfigClientUtil.setCcsServerProtocol(protocol);
		}
	}

	/**
	 * The empty module name matches none of the single-module tests, so only the reloadAll flag
	 * selects services.
	 */
	public static void reloadAllModules(){
		reloadModule("","",true);
	}
	
	/**
	 * Collects the services behind a module file into a set, then stops and restarts each one. The
	 * set removes repeats, such as the runtime service added for both neo-runtime.xml and
	 * neo-watch.xml, so each service is restarted once. With reloadAll, every branch is taken
	 * except neo-nosql-datasource.xml, which matches only by its exact name.
	 */
	public static void reloadModule(String module,String body,boolean reloadAll){
		Set<Service> services = new HashSet<>();
		
		if(module.equals("neo-solr.xml")||reloadAll){
			services.add(ServiceFactory.getSolrService());
		}
		if(module.equals("neo-graphing.xml")|| reloadAll){
		    services.add(ServiceFactory.getNewGraphingService());
		}
		if(module.equals("neo-logging.xml")|| reloadAll){
		    services.add(ServiceFactory.getLoggingService());
		}
		if(module.equals("neo-runtime.xml")||reloadAll){
			services.add(ServiceFactory.getRuntimeService());
		}
		if(module.equals("neo-watch.xml") || reloadAll){
			services.add(ServiceFactory.getRuntimeService());
			services.add(ServiceFactory.getWatchService());
		}
		if(module.equals("neo-clientstore.xml") || reloadAll){
			services.add(ServiceFactory.getClientScopeService());
		}
		if(module.equals("neo-event.xml") || reloadAll){
			services.add(ServiceFactory.getEventProcessorService());
		}
		if(module.equals("neo-mail.xml")||reloadAll){
			services.add(ServiceFactory.getMailSpoolService());		
		}
		if(module.equals("neo-metric.xml")||reloadAll){
			services.add(ServiceFactory.getMetricsService());		
		}
		
		if(module.equals("neo-jaxrs.xml")||reloadAll){
			services.add(ServiceFactory.getJaxRsService());
		}
		
		if(module.equals("neo-websocket.xml")||reloadAll){
			services.add(ServiceFactory.getWebsocketService());
		}
		
		if(module.equals("neo-document.xml")||reloadAll){
			services.add(ServiceFactory.getDocumentService());
			services.add((Service) ServiceFactory.getPDFGService());
		}
		
		if(module.equals("neo-datasource.xml")||
				module.equals("neo-drivers.xml")
				||reloadAll){
			services.add(ServiceFactory.getDataSourceService());
		}
		
		if(module.equals("neo-solr.xml")||reloadAll){
			services.add(ServiceFactory.getSolrService());
		}
		if(module.equals("neo-nosql-datasource.xml")){
			services.add(ServiceFactory.getNoSQLService());
		}
		if(module.equals("neo-xmlrpc.xml")||reloadAll){
			services.add(ServiceFactory.getXmlRpcService());
		}
		if(module.equals("neo-cloud-config.xml")||reloadAll){
			services.add(ServiceFactory.getCloudConfigService());
		}
		
		if(module.equals("neo-cloudcredential.xml")||reloadAll){
			services.add(ServiceFactory.getVendorCredentialService());
		}
		
		if(module.equals("neo-debug.xml")||reloadAll){
			services.add(ServiceFactory.getDebuggingService());
		}
		
		if(module.equals("neo-monitoring.xml")||reloadAll){
			services.add(ServiceFactory.getMonitoringService());
		}
		
		if(module.equals("neo-archivedeploy.xml")||reloadAll){
			services.add(ServiceFactory.getArchiveDeployService());
		}
		
		if(module.equals("neo-security.xml")||reloadAll){
			services.add(ServiceFactory.getSecurityService());
		}
		
		if(module.equals("neo-saml.xml")||reloadAll){
			services.add((Service)ServiceFactory.getSamlService(false));
		}
		
		if(module.equals("license.properties")||reloadAll){
			services.add(ServiceFactory.getLicenseService());
		}

		// Update settings are not stopped and started like the services; UpdateService is
		// re-initialised from its own current settings and then stored.
		if(module.equals("neo_updates.xml")||reloadAll){
			updateUpdateService();
		}
		if(module.equals("neo-graphql-config.xml") ||
				module.equals("graphql_serviceconfig.pom") ||
				reloadAll){
			services.add(ServiceFactory.getGraphQLConfigService(false));
		}

		// HashSet iteration order is unspecified, so services restart in no fixed order. Any
		// Throwable from stop is logged so that start is still tried. From start, only
		// ServiceException is caught; anything else ends the loop and reaches the caller.
		for(Service service : services){
			if (null == service) continue;
			
			try{
				service.stop();
			}catch(Throwable t){
				//As services can be in any state, we need to trap this error
				CFLogs.SERVER_LOG.error(t);
			}
			try {
				service.start();
			} catch (ServiceException e) {
				CFLogs.SERVER_LOG.error(e);
			}
		}
	}
	
	private static void updateUpdateService(){
		UpdateService instance = UpdateService.getInstance();
		Map settings = instance.getSettings();
		instance.init(settings);
		instance.store(false);
	}

	/**
	 * The container's config is wrapped in ServletConfigWrapper before HttpServlet stores it.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
	   super.init(new ServletConfigWrapper(config));
	}
}
