/*
 * Holds the string names and values shared by the central configuration client: property names for
 * its settings, request parameter names and action values that the refresh servlet reads, JSON
 * keys of its responses, and fixed markers for versions, node commands and log levels.
 */
package coldfusion.centralconfig.client;

public class CentralConfigClientConstants {
	
	/**
	 * The servlet also reads server, protocol and port under these names as request parameters
	 * when a peer is registered.
	 */
	public static final String CCS_ENABLED = "enabled";
	public static final String CCS_SERVER = "server";
	public static final String CCS_SERVER_PROTOCOL = "protocol";
	public static final String CCS_SERVER_SSL_ENABLED = "sslenabled";
	public static final String CCS_PORT = "port";
	public static final String CONTEXT = "context";
	public static final String URL_HTTP = "http://";
	public static final String URL_HTTPS = "https://";
	
	public static final String CCS_JEE_CONTEXT = "jeecontext";
	
   /**
    * Also used as JSON keys in the servlet's metadata response, together with enabled and
    * currentversion.
    */
   public static final String CCS_ENV = "environment";
   public static final String CCS_CLUSTER_NAME = "clustername";
	
	/**
	 * Request parameter read when a peer is registered and passed to
	 * CentralConfigClientUtil.initHostname.
	 */
	public static final String HOST_NAME = "hostname";
	public static final String HOST_PORT = "hostport";
	public static final String EXCLUDE_FILES = "excludefiles";
	public static final String PRODUCTION = "Production";
	public static final String DEPLOYMENT_TYPE = "DEPLOYMENT_TYPE";
	public static final String DEFAULT_CLUSTER_NAME = "_CF_DEFAULT";
	
	public static final String CCS_PROPERTIES_FILE = "ccs.properties";
	public static final String CCS_SERVER_NODES_FILE = "nodes.properties";
	//Non user specified properties
	public static final String CCS_CURRENT_VERSION = "currentversion";
	public static final String CCS_LOAD_VERSION_FROM = "loadversionfrom";
	public static final String CCS_SECRET_KEY = "ccssecretkey";
	public static final String CCS_SECRET_KEY_FINGERPRINT = "ccssecretkeyfingerprint";
	public static final String CCS_PEER_CONFIGURED = "ccspeerconfigured";
	/**
	 * Request parameter compared with this server's id; a POST that carries this node's own id is
	 * ignored.
	 */
	public static final String SERVER_ID = "serverid";
	public static final String CCS_LOAD_ENV_FROM = "loadenvfrom";
	
	public static final String NO_CONTENT_CHANGE = "-2";
	public static final String DEFAULT_ENVIRONMENT = "development";
	/**
	 * A POST module reload runs only when the node's current version equals this value.
	 */
	public static final String LATEST_VERSION = "-1";
	
	//Below properties are used by servlets
	public static final String NODES = "nodes";
	/**
	 * Name of the request parameter that selects the operation; the action values below are
	 * matched with exact, case-sensitive equals.
	 */
	public static final String ACTION = "action";
	public static final String METADATA = "metadata";
	/**
	 * Request parameter holding the shared secret that every servlet request must carry.
	 */
	public static final String SECRET_KEY = "secretkey";
	public static final String CURRENTVERSION = "currentversion";
	public static final String ENVIRONMENT = "environment";
	public static final String ENABLED = "enabled";
	/**
	 * The servlet handles delete like disable: both set enabled to false.
	 */
	public static final String DISABLE_NODE = "disable";
	public static final String ENABLE_NODE = "enable";
	public static final String RESTART_NODE = "restart";
	public static final String DELETE_NODE = "delete";
	public static final String ADD_NODE = "add";
	public static final String RELOADALL = "reloadall";
	public static final String CCS_SERVLET_CONTEXT = "ccs";
	/**
	 * Sent under the error key in the body of every rejection, whatever the reason for it.
	 */
	public static final String INVALID_KEY = "invalidkey";

	public static final String NOT_REGISTERED = "notregistered";
	public static final String UNKNOWNHOST_EXCEPTION = "unknownhost";
	
	//error key received in response
	public static final String ERROR = "error";
	//Connection event with CCS server
	public static final String VALIDATE_KEY = "vaidatekey";
	public static final String CCS_UP = "ccsup";
	public static final String CCS_DOWN = "ccsdown";
	
	public static final String NODES_ADDRESS_DELIMITER = "$";
	
	public static final String FILE_CHANGED_BY_CF_INDICATOR = "0000";
	public static final String CAR_MIGRATION_STARTED = "carmigrationstarted";
	
	//File Array Constants
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String OLDVALUE = "oldvalue";
	public static final String USERNAME = "username";
	public static final String FILENAME = "filename";
	
	public static final String DELETE_ACTION = "DELETION";
	public static final String ADD_ACTION = "ADDITION";
	public static final String COPY_CONTENT = "copy";
	//Button Action
	public static final String ENABLECORS_ACTION = "enablecors";
	public static final String SETMOBILECONTEXT_ACTION = "setmobilecontext";
	public static final String CLEARTRUSTEDCACHE_ACTION = "cleartrustedcache";
	public static final String CLEARQUERYCACHE_ACTION = "clearquerycache";
	public static final String CLEARCOMPONENTCACHE_ACTION = "clearcomponentcache";
	public static final String CLEARFOLDERCACHE_ACTION = "clearfoldercache";
	public static final String UPDATERESTPATH_ACTION = "updaterestpath";
	
	/**
	 * Single argument of a button action; read as a boolean for enablecors, and as a string for
	 * setmobilecontext and clearfoldercache.
	 */
	public static final String PARAM1 = "param1";
	public static final String CHANGES = "changes";
	public static final String TIMESTAMP = "timestamp";
	
	public static final String LOGLEVEL = "loglevel";
	public static final String ERROR_LOG = "error";
	public static final String DEBUG_LOG = "debug";
	public static final String AUDIT_LOG = "audit";
	
	public static final String ENVIRONMENTS = "environments";
	
	public static final String DISABLE_NODE_COMMAND = "false";
	public static final String ENABLE_NODE_COMMAND = "true";
	public static final String ENABLE_NODE_AND_PUSH_COMMAND = "push";
	
	public static final String NODESHEALTHCHECKINTERVAL = "nodeshealthcheckinterval";


	public static final String CFSETUP_INDICATOR = "cfsetup_";	
}
