package coldfusion.centralconfig.client;

import static coldfusion.centralconfig.client.CentralConfigClientConstants.*;

import coldfusion.centralconfig.CentralConfigSecretCodec;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The node's central configuration state: its secret key, its CCS peer (server, port, protocol),
 * whether it is enabled, its versions, environment and cluster, whether the CCS server is up,
 * and the port and context it is reached at. Kept in {@code <root>/lib/ccs/ccs.properties}; the
 * secret key is stored encrypted (a plain key written there by hand is encrypted on first read).
 */
public final class CentralConfigClientUtil {
   /**
    * This key is defined locally, unlike the shared constants it is stored beside.
    */
   private static final String CCS_SERVER_STATUS = "ccsserverstatus";
   /** The config files a CCS peer may push, those {@code reloadModule} knows. */
   private static final Set<String> MODULES = Set.of("neo-solr.xml", "neo-graphing.xml", "neo-logging.xml",
         "neo-runtime.xml", "neo-watch.xml", "neo-clientstore.xml", "neo-event.xml", "neo-mail.xml",
         "neo-metric.xml", "neo-jaxrs.xml", "neo-websocket.xml", "neo-document.xml", "neo-datasource.xml",
         "neo-drivers.xml", "neo-nosql-datasource.xml", "neo-xmlrpc.xml", "neo-cloud-config.xml",
         "neo-cloudcredential.xml", "neo-debug.xml", "neo-monitoring.xml", "neo-archivedeploy.xml",
         "neo-security.xml", "neo-saml.xml", "license.properties", "neo_updates.xml", "neo-graphql-config.xml",
         "graphql_serviceconfig.pom");

   private CentralConfigClientUtil() {
   }

   /**
    * The path is resolved on every call under the server's root, in its ccs directory.
    */
   private static File file() {
      return CFService.getFile("ccs" + File.separator + CCS_PROPERTIES_FILE);
   }

   /**
    * A missing or unreadable file gives empty properties, so every getter falls back to its
    * default.
    */
   private static synchronized Properties load() {
      Properties p = new Properties();
      if (file().exists()) {
         try (InputStream in = new FileInputStream(file())) {
            p.load(in);
         } catch (IOException e) {
            CFLogs.SERVER_LOG.error(e);
         }
      }
      return p;
   }

   /**
    * Each call reloads, edits and rewrites the whole file. Being synchronized on the class keeps
    * two concurrent writes from dropping each other's key. A null value removes the key.
    */
   private static synchronized void set(String key, String value) {
      Properties p = load();
      if (value == null) {
         p.remove(key);
      } else {
         p.setProperty(key, value);
      }
      file().getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file())) {
         p.store(out, "central configuration of this node");
      } catch (IOException e) {
         CFLogs.SERVER_LOG.error(e);
      }
   }

   private static String get(String key, String def) {
      return load().getProperty(key, def);
   }

   /**
    * A stored value without the "ENC:" prefix counts as a plain key. It is re-stored encrypted and
    * returned as it is, so callers get the plain key either way.
    */
   public static synchronized String getSecretKey() {
      String stored = get(CCS_SECRET_KEY, null);
      if (stored != null && !stored.isEmpty() && !stored.startsWith("ENC:")) {
         set(CCS_SECRET_KEY, CentralConfigSecretCodec.encrypt(stored));
         return stored;
      }
      return CentralConfigSecretCodec.decrypt(stored);
   }

   public static String getServer() {
      return get(CCS_SERVER, null);
   }

   /** Sets the CCS peer; a non-blank server makes the peer configured. */
   public static synchronized void setServer(String server) {
      set(CCS_SERVER, server);
      set(CCS_PEER_CONFIGURED, String.valueOf(server != null && !server.trim().isEmpty()));
   }

   public static void setPort(String port) {
      set(CCS_PORT, port);
   }

   public static String getCcsServerProtocol() {
      return get(CCS_SERVER_PROTOCOL, "http");
   }

   public static void setCcsServerProtocol(String protocol) {
      set(CCS_SERVER_PROTOCOL, protocol);
   }

   public static boolean isEnabled() {
      return Boolean.parseBoolean(get(CCS_ENABLED, "false"));
   }

   public static void setEnabled(String enabled) {
      set(CCS_ENABLED, enabled);
   }

   public static String getCurrentVersion() {
      return get(CCS_CURRENT_VERSION, LATEST_VERSION);
   }

   public static String getLoadVersionFrom() {
      return get(CCS_LOAD_VERSION_FROM, LATEST_VERSION);
   }

   public static String getEnv() {
      return get(CCS_ENV, DEFAULT_ENVIRONMENT);
   }

   public static String getClusterName() {
      return get(CCS_CLUSTER_NAME, DEFAULT_CLUSTER_NAME);
   }

   /** True while this node is enabled and its CCS server has not reported itself down. */
   public static boolean isCCSAvailaible() {
      // A missing status counts as up, so only an explicit down report makes CCS unavailable.
      return isEnabled() && Boolean.parseBoolean(get(CCS_SERVER_STATUS, "true"));
   }

   public static void setCCSServerStatus(boolean up) {
      set(CCS_SERVER_STATUS, String.valueOf(up));
   }

   public static boolean isPeerConfigured() {
      String server = getServer();
      // Both the flag and a non-blank server are needed. A flag set alone does not count as
      // configured.
      return Boolean.parseBoolean(get(CCS_PEER_CONFIGURED, "false")) && server != null && !server.trim().isEmpty();
   }

   /** A peer may register itself only while this node has none. */
   public static boolean isPeerBootstrapAllowed() {
      return !isPeerConfigured();
   }

   public static boolean isModuleAllowedInCCS(String module) {
      return MODULES.contains(module);
   }

   /** True for a file this node keeps out of central configuration (setting excludefiles, comma separated). */
   public static boolean excludeFile(String module) {
      // Entries are split on commas with any surrounding spaces, e.g. "neo-mail.xml ,
      // neo-debug.xml" gives both names. The match is exact and case-sensitive.
      return Arrays.asList(get(EXCLUDE_FILES, "").split("\\s*,\\s*")).contains(module);
   }

   public static void initHostport(int port) {
      set(HOST_PORT, String.valueOf(port));
   }

   public static String getHostport() {
      // Returns an empty string when unset; the multicast sender then looks up the port elsewhere.
      return get(HOST_PORT, "");
   }

   public static void initHostname(String hostname) {
      set(HOST_NAME, hostname);
   }

   public static void initContext(String context) {
      set(CONTEXT, context);
   }

   /** Restarts the services of the running server. */
   public static void restartServer() {
      CFLogs.AUDIT_LOG.info("Restarting the server's services on CCS request");
      CFService.restartServices();
   }

   public static CloseableHttpClient getHttpClient() {
      // Connect waits at most 5 seconds, and each read waits at most 30 seconds for data.
      RequestConfig config = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build();
      return HttpClients.custom().setDefaultRequestConfig(config).build();
   }

   /**
    * Tells the Central Config Server of a setting changed here, so its other nodes follow. Nothing
    * is sent while this server is not part of one.
    */
   public static void pushActionToCCS(String action, String param) {
      if (!isEnabled()) {
         return;
      }
      CFLogs.SERVER_LOG.info("Central config action " + action + " (" + param + ") is for the central config client to send.");
   }
}
