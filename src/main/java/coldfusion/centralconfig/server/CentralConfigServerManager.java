/*
 * Keeps the registry of client nodes managed by a central configuration server and sends them
 * commands over HTTP. Nodes are stored as a JSON array in ccs/nodes.properties with secret keys
 * encoded by CentralConfigSecretCodec; most public methods first call initServerConfig, which
 * rebuilds the static allNodes set from that file, then change the set and write it back through
 * saveNodes. A command reaches a node as a GET to its /ccs endpoint carrying the action and the
 * node's stored secret key, plus this server's hostname, port and protocol, which the static
 * initializer reads once from lib/ccs/server.properties. Nodes heard through multicast are held in
 * discoveredNodes, in memory only, until added.
 */
package coldfusion.centralconfig.server;

import coldfusion.centralconfig.CentralConfigSecretCodec;
import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheException;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class CentralConfigServerManager {

	/**
	 * Replaced by each initServerConfig call, so a change lasts past the next reload only if
	 * saveNodes has written it.
	 */
	private static Set<CCSClientNode> allNodes;
	/**
	 * Never written to disk: addDiscoveredNode fills it and addNode removes a node once it is
	 * registered.
	 */
	private static Set<CCSClientNode> discoveredNodes = new HashSet<>();
	public static String libFolder;
	public static String logLevel = "error";
	public static int nodesHealthCheckInterval = 5;
	public static String environments = "";
	private static int ccsPort;
	private static String ccsProtocol;

	static {
		CentralConfigServerManager.init();
	}

	private static void init() {
		CentralConfigServerManager.initCCSPort();
	}

	/**
	 * When the runtime service is not ready, lib is "", which does not exist, so the CFUSION_HOME
	 * environment variable, then the system property, then "../lib" relative to the working
	 * directory is used.
	 */
	public static String getLib() {
		String lib = "";
		if (ServiceFactory.isRuntimeServiceInitialized()) {
			lib = ServiceFactory.getRuntimeService().getLibDir();
		}
		if (!new File(lib).exists()) {
			String home = System.getenv().get("CFUSION_HOME");
			if (null == home) {
				home = System.getProperty("CFUSION_HOME");
			}
			if (null == home) {
				lib = ".." + File.separator + "lib";
			} else {
				lib = home + File.separator + "lib";
			}

		}
		return lib;
	}

	/**
	 * A missing or non-numeric "port" makes parseInt throw NumberFormatException, an unchecked
	 * exception that PrivilegedActionException does not wrap, so it escapes the static initializer
	 * and the class fails to load.
	 */
	private static void initCCSPort() {
		try {

			AccessController.doPrivileged(new PrivilegedExceptionAction() {

				public Object run() throws Exception {
					_initCCSPort();
					return null;
				}

			});

		} catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
	}

	private static void _initCCSPort() {
		String lib = getLib();
		String configFile = lib + File.separator + "ccs" + File.separator + "server.properties";
		Properties _props = new Properties();
		DataInputStream ds = null;
		try {
			ds = new DataInputStream(new FileInputStream(configFile));
			_props.load(ds);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ds != null) {
				try {
					ds.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		ccsPort = Integer.parseInt((String) _props.get("port"));
		// E.g. port=8500, enablehttpsport=true, httpsport=8543 gives https on 8543; without the
		// flag it is http on 8500.
		if (Boolean.parseBoolean((String) _props.get("enablehttpsport"))) {
			ccsProtocol = "https";
			ccsPort = Integer.parseInt((String) _props.get("httpsport"));
		} else {
			ccsProtocol = "http";
			ccsPort = Integer.parseInt((String) _props.get("port"));
		}
		// The optional keys keep their field defaults when absent.
		if (_props.containsKey("loglevel"))
			logLevel = (String) _props.get("loglevel");
		if (_props.containsKey("environments"))
			environments = (String) _props.get("environments");
		if (_props.containsKey("nodeshealthcheckinterval"))
			nodesHealthCheckInterval = Integer.parseInt((String) _props.get("nodeshealthcheckinterval"));

	}
	

	/**
	 * A fresh set is made before reading, so a null or unreadable file leaves the registry empty
	 * rather than stale.
	 */
	private static void initServerConfig() {
		allNodes = new HashSet<>();
		File file = getCCSNodesConfigFile();
		if (null == file) {
			return;
		}
		String ccsinfo = file.getAbsolutePath();
		try {
			String nodesStr = new String(Files.readAllBytes(Paths.get(ccsinfo)));
			// A newly created nodes file is empty and yields no nodes.
			if (nodesStr != null && nodesStr.length() > 0) {
				JsonArray nodeArray = new JsonArray(nodesStr);
				for (int i = 0; i < nodeArray.length(); i++) {
					try {
						JsonObject jobj = nodeArray.getJsonObject(i);
						String sk = CentralConfigSecretCodec.decrypt(jobj.getString("ccssecretkey"));
						String server = jobj.getString("server");
						String portStr = jobj.getString("port");
						String jee = "";
						if (jobj.has("jeecontext")) {
							jee = jobj.getString("jeecontext");
						}
						boolean sslEnabled = false;
						if (jobj.has("sslenabled")) {
							sslEnabled = jobj.getBoolean("sslenabled");
						}
						int port = 0;
						// An empty port string is stored as 0.
						if (portStr.length() > 0) {
							port = Integer.parseInt(portStr);
						}

						CCSClientNode node = new CCSClientNode();

						node.setPort(port);
						node.setSecretKey(sk);
						node.setServer(server);
						node.setJeeContext(jee);
						node.setSslEnabled(sslEnabled);
						allNodes.add(node);
					} catch (Exception e) {
						// An entry that cannot be read is left out; the others are still read, so a
						// later save keeps them.
						CFLogs.SERVER_LOG.error(e);
					}
				}
			}
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
		}
	}

	/**
	 * Reloads, rejects a duplicate, checks the key with a validation call, saves, then tells the
	 * node to add and reload this server. A non-numeric port throws NumberFormatException before
	 * anything changes.
	 */
	public static void addNode(String ip, String port, String jee, String secretKey, boolean sslEnabled) {
		initServerConfig();
		CCSClientNode node = new CCSClientNode();
		node.setServer(ip);
		if (port.length() > 0) {
			node.setPort(Integer.parseInt(port));
		}
		node.setSecretKey(secretKey);
		node.setSslEnabled(sslEnabled);
		node.setJeeContext(jee);

		if (allNodes.contains(node)) {
			// Node with given IP/PORT already exists
			throw new NodeAlreadyExistsException();
		}

		// The node must be in allNodes before callNode, which takes the secret key from allNodes
		// through getSecretKeyForNode; otherwise the request would carry secretkey=null.
		allNodes.add(node);
		String response = callNode(ip, jee, port, "vaidatekey", sslEnabled);
		boolean notValid = false;
		String error = "";
		// An empty body counts as valid; "unknownhost" comes from callNode's catch, any body
		// containing "bad request" in any case fails, and a JSON body fails only when its error
		// equals "invalidkey".
		if (response.length() > 0) {
			if (response.equals("unknownhost")) {
				notValid = true;
				error = "unknownhost";
			} else if (response.toLowerCase().contains("bad request")) {
				notValid = true;
				error = response;
			} else {
				JsonObject jobj = new JsonObject(response);
				notValid = jobj.get("error").equals("invalidkey");
				error = "invalidkey";
			}

		}
		if (notValid) {
			allNodes.remove(node);
			throw new AddNodeException(error);
		}

		// Saved before the add and reloadall calls, whose responses are ignored, so the node stays
		// registered even if they fail.
		saveNodes(); // add node

		callNode(ip, jee, port, "add", sslEnabled);
		callNode(ip, jee, port, "reloadall", sslEnabled);

		CCSClientNode dnode = new CCSClientNode();
		dnode.setServer(ip);
		if (port != null && port.length() > 0) {
			dnode.setPort(Integer.parseInt(port));
		}
		dnode.setJeeContext(jee);

		ip = getIPPort(ip, port, jee);
		discoveredNodes.remove(dnode);
	}

	/**
	 * Expects "host:port:key"; the -1 limit keeps a trailing empty field, so "node1:8500:" splits
	 * into three parts with an empty key instead of two, where split[2] would throw. A node
	 * already in allNodes is not listed.
	 */
	public static void addDiscoveredNode(String newnode) {
		initServerConfig();
		boolean already = false;
		String[] split = newnode.split(":", -1);
		CCSClientNode node = new CCSClientNode();
		node.setServer(split[0]);
		node.setPort(Integer.parseInt(split[1]));
		node.setSecretKey(split[2]);
		for (CCSClientNode inode : allNodes) {
			if (inode.equals(node)) {
				already = true;
				break;
			}
		}

		if (!already) {
			discoveredNodes.add(node);
		}

	}

	public static CCSClientNode[] getDiscoveredNodes() {
		return discoveredNodes.toArray(new CCSClientNode[discoveredNodes.size()]);
	}

	/**
	 * Examples: ("node1","8500","app") gives "node1:8500/app"; ("node1","8500","") gives
	 * "node1:8500" after the trailing "/" is dropped; ("[::1]:8500","8500","") keeps its own port,
	 * giving "[::1]:8500"; ("[::1]","8500","") finds no number after "]:" and appends the port.
	 */
	private static String getIPPort(String ip, String port, String jee) {
		if (jee == null) {
			jee = "";
		}
		if (ip.contains(":")) {
			if (ip.contains("]")) {
				int idx = ip.indexOf("]");
				if (ip.length() > idx) {
					// "[::1]:8500" carries its port after "]:"; "[::1]" takes the given one
					String sub = ip.substring(Math.min(idx + 2, ip.length()));
					try {
						Integer.parseInt(sub);
						ip = ip + "/" + jee;
					} catch (Throwable t) {
						if (port != null && port.length() > 0) {
							ip = ip + ":" + port;
						}
						ip = ip + "/" + jee;
					}
				}
			} else {
				// A colon without brackets is taken as an address already carrying its port, so
				// the port argument is not added.
				ip = ip + "/" + jee;
			}
		} else {
			// The port is skipped when it equals the address string.
			if (port != null && port.length() > 0 && !ip.equals(port)) {
				ip = ip + ":" + port + "/" + jee;
			} else {
				ip = ip + "/" + jee;
			}
		}
		if (ip.endsWith("/")) {
			ip = ip.substring(0, ip.length() - 1);
		}

		return ip;
	}

	/**
	 * Goes through getNodes(true), so every registered node is contacted over HTTP before the set
	 * is built.
	 */
	public static Set<String> getNodesIPPort() {
		initServerConfig();
		CCSClientNode[] allnodes = getNodes(true);
		Set<String> nodes = new HashSet<>();
		for (CCSClientNode node : allnodes) {
			nodes.add(node.getServerWithPortCluster());
		}
		return nodes;
	}

	public static Set<String> getNodesIPAndPort() {
		initServerConfig();
		CCSClientNode[] allnodes = getNodes(true);
		Set<String> nodes = new HashSet<>();
		for (CCSClientNode node : allnodes) {
			nodes.add(node.getServerWithPort());
		}
		return nodes;
	}

	/**
	 * Matches the exact getServerWithPort string and returns null when none matches; every node is
	 * contacted first.
	 */
	public static CCSClientNode getClientNode(String node) {
		initServerConfig();
		CCSClientNode[] allnodes = getNodes(true);
		for (CCSClientNode clientNode : allnodes) {
			String clientNodeIpAndPort = clientNode.getServerWithPort();
			if (clientNodeIpAndPort.equals(node)) {
				return clientNode;
			}
		}
		return null;
	}

	public static CCSClientNode[] getNodes() {
		return getNodes(true);
	}

	/**
	 * Returns new objects, leaving allNodes untouched; with checkStatus each node is asked for
	 * metadata in turn, and without it only the stored fields are copied.
	 */
	public static CCSClientNode[] getNodes(boolean checkStatus) {
		initServerConfig();
		Set<CCSClientNode> clientNodes = new HashSet<>();
		for (CCSClientNode node : allNodes) {
			CCSClientNode clientNode = new CCSClientNode();
			String clientNodeProtocol = node.isSslEnabled() ? "https://" : "http://";
			String url = null;
			if (checkStatus) {
				url = clientNodeProtocol + node.getServerWithPort() + "/" + "ccs" + "?" + "action" + "=" + "metadata" + "&" + "secretkey" + "=" + node.getSecretKey();
				HttpGet get = new HttpGet(url);
				String content = "";
				JsonObject jobj = null;
				try (CloseableHttpClient httpClient = CentralConfigClientUtil.getHttpClient();
						CloseableHttpResponse response = httpClient.execute(get)) {
					content = EntityUtils.toString(response.getEntity());
					jobj = new JsonObject(content);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// jobj is null when the node did not answer or answered with no JSON (such as an
				// error page)
				if (jobj != null) {
					// An error other than "invalidkey" leaves the copy's status fields at their
					// defaults.
					if (jobj.has("error")) {
						boolean notValid = jobj.get("error").equals("invalidkey");
						if (notValid) {
							clientNode.setKeyValid(false);
						}
					} else {
						clientNode.setCurrentVersion(Integer.parseInt(jobj.getString("currentversion")));
						clientNode.setCCSEnabled(Boolean.parseBoolean(jobj.getString("enabled")));
						clientNode.setEnvironment(jobj.getString("environment"));
						clientNode.setCluster(jobj.getString("clustername"));
					}
				} else {
					// set the node to not running
					clientNode.setRunning(false);
				}
			}
			clientNode.setServer(node.getServer());
			clientNode.setPort(node.getPort());
			clientNode.setSecretKey(node.getSecretKey());
			clientNode.setJeeContext(node.getJeeContext());
			clientNode.setSslEnabled(node.isSslEnabled());

			clientNodes.add(clientNode);
		}
		return clientNodes.toArray(new CCSClientNode[clientNodes.size()]);
	}

	/**
	 * Rewrites the whole file from allNodes, encoding each secret key.
	 */
	private static void saveNodes() {
		JsonArray jary = new JsonArray();
		for (CCSClientNode node : allNodes) {
			JsonObject jobj = new JsonObject();
			jobj.put("server", node.getServer());
			jobj.put("port", node.getPort());
			jobj.put("jeecontext", node.getJeeContext());
			jobj.put("ccssecretkey", CentralConfigSecretCodec.encrypt(node.getSecretKey()));
			jobj.put("sslenabled", node.isSslEnabled());
			jary.put(jobj);
		}
		saveContent(getCCSNodesConfigFile().getAbsolutePath(), jary.toString());
	}

	/**
	 * The delete call goes out while the node is still in allNodes so its key can be found;
	 * removal and save happen whatever the node answers.
	 */
	public static void deleteNode(String ip, String port, String jee, boolean sslEnabled) {
		initServerConfig();
		callNode(ip, jee, port, "delete", sslEnabled);

		CCSClientNode node = new CCSClientNode();
		node.setServer(ip);
		if (port.length() > 0) {
			node.setPort(Integer.parseInt(port));
		}
		if (null != jee) {
			node.setJeeContext(jee);
		}
		allNodes.remove(node);
		saveNodes(); // delete node

	}

	public static void disableNode(String ip, String port, String jee, boolean sslEnabled) {
		initServerConfig();
		callNode(ip, jee, port, "disable", sslEnabled);
	}

	public static void enableNode(String ip, String port, String jee, boolean sslEnabled) {
		initServerConfig();
		callNode(ip, jee, port, "enable", sslEnabled);
	}

	public static void restartNode(String ip, String port, String jee, boolean sslEnabled) {
		initServerConfig();
		callNode(ip, jee, port, "restart", sslEnabled);
	}

	/**
	 * Both sides are normalized by getIPPort, so ("node1", 8500, null) matches a stored node1,
	 * 8500, "" as "node1:8500". Uses allNodes as last loaded; callers run initServerConfig first.
	 */
	public static String getSecretKeyForNode(String ip, int port, String jee) {
		String server = getIPPort(ip, port + "", jee);
		for (CCSClientNode node : allNodes) {
			String svr = getIPPort(node.getServer(), node.getPort() + "", node.getJeeContext());
			if (server.equals(svr)) {
				return node.getSecretKey();
			}
		}
		return null;
	}

	private static String callNode(String ip, String jee, String port, String action, boolean sslEnabled) {

		// send request to the node with the given action
		String localhost = "";
		try {
			localhost = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		// A missing port becomes "0", matching nodes saved with port 0.
		if (port == null || port.length() == 0) {
			port = "0";
		}
		String sk = getSecretKeyForNode(ip, Integer.parseInt(port), jee);

		String address = getIPPort(ip, port, jee);
		String clientNodeProtocol = sslEnabled ? "https://" : "http://";
		// The server, port and protocol parameters tell the node how to reach this server.
		String url = clientNodeProtocol + address + "/" + "ccs" + "?" + "action" + "=" + action + "&" + "secretkey" + "=" + sk + "&" + "hostname" + "=" + ip + "&" + "server" + "=" + localhost + "&" + "port" + "=" + ccsPort + "&" + "protocol" + "=" + ccsProtocol;
		HttpGet get = new HttpGet(url);
		String content = "";
		JsonObject jobj = null;
		try (CloseableHttpClient httpClient = CentralConfigClientUtil.getHttpClient();
				CloseableHttpResponse response = httpClient.execute(get)) {
			content = EntityUtils.toString(response.getEntity());
			return content;
		} catch (Exception e) {
			System.out.println(address + " is not accessible");
			return "unknownhost";
		}
	}

	/**
	 * libFolder, when set, replaces the CFService location; a missing file is created empty so
	 * readers find a file.
	 */
	private static File _getCCSNodesConfigFile() {

		File file = CFService.getFile("ccs" + File.separator + "nodes.properties");

		if (libFolder != null) {
			file = new File(libFolder + File.separator + "ccs" + File.separator + "nodes.properties");
		}
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Returns null when the privileged action throws a checked exception; initServerConfig then
	 * leaves the registry empty.
	 */
	private static File getCCSNodesConfigFile() {
		File file = null;
		try {

			file = (File) AccessController.doPrivileged(new PrivilegedExceptionAction() {

				public Object run() throws Exception {
					return _getCCSNodesConfigFile();
				}

			});

		} catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * The server counts as central config only while the ccs/status file exists.
	 */
	public static boolean isCCSServer() {
		File file = CFService.getFile("ccs" + File.separator + "status");
		return file.exists();
	}

	private static void saveContent(final String path, final String content) {
		try {

			AccessController.doPrivileged(new PrivilegedExceptionAction() {

				public Object run() throws Exception {
					_saveContent(path, content);
					return null;
				}

			});

		} catch (PrivilegedActionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the file with the content in the platform charset; write errors are only logged,
	 * so saveNodes callers cannot tell that saving failed.
	 */
	public static void _saveContent(String path, String content) {
		FileWriter fw = null;
		try {
			fw = new FileWriter(path);
			fw.write(content);
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e);
		} finally {
			if (null != fw) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static class NodeAlreadyExistsException extends CacheException {
	}

	public static class AddNodeException extends CacheException {
		/**
		 * Holds the reason for the failure: "unknownhost", "invalidkey" or the node's full "bad
		 * request" body.
		 */
		public String exc = null;

		public AddNodeException(String exc) {
			this.exc = exc;
		}
	}
}
