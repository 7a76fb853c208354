/*
 * Describes one client node held by the central server. Its identity is the server, port and
 * context; key validity, running state, version, enablement, environment and cluster are status
 * that can change without making it a different node. equals, hashCode and the address string all
 * build on those three identity fields.
 */
package coldfusion.centralconfig.server;

import java.util.Objects;

/**
 * A node as the central server knows it: its address, port and context (which make it the node
 * it is), its secret key, and the status it last reported.
 */
public class CCSClientNode {
   private String server;
   private int port;
   /**
    * Never null: it starts empty and the setter maps null to "". That lets equals and
    * getServerWithPort call methods on it without null checks.
    */
   private String jeeContext = "";
   private String secretKey;
   private boolean sslEnabled;
   /**
    * A new node counts as holding a valid key and running until told otherwise.
    */
   private boolean keyValid = true;
   private boolean running = true;
   private int currentVersion;
   private boolean ccsEnabled;
   private String environment;
   private String cluster;

   public String getServer() {
      return server;
   }

   public void setServer(String server) {
      this.server = server;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public String getJeeContext() {
      return jeeContext;
   }

   public void setJeeContext(String jeeContext) {
      this.jeeContext = jeeContext == null ? "" : jeeContext;
   }

   public String getSecretKey() {
      return secretKey;
   }

   public void setSecretKey(String secretKey) {
      this.secretKey = secretKey;
   }

   public boolean isSslEnabled() {
      return sslEnabled;
   }

   public void setSslEnabled(boolean sslEnabled) {
      this.sslEnabled = sslEnabled;
   }

   public boolean isKeyValid() {
      return keyValid;
   }

   public void setKeyValid(boolean keyValid) {
      this.keyValid = keyValid;
   }

   public boolean isRunning() {
      return running;
   }

   public void setRunning(boolean running) {
      this.running = running;
   }

   public int getCurrentVersion() {
      return currentVersion;
   }

   public void setCurrentVersion(int currentVersion) {
      this.currentVersion = currentVersion;
   }

   public boolean isCCSEnabled() {
      return ccsEnabled;
   }

   public void setCCSEnabled(boolean ccsEnabled) {
      this.ccsEnabled = ccsEnabled;
   }

   public String getEnvironment() {
      return environment;
   }

   public void setEnvironment(String environment) {
      this.environment = environment;
   }

   public String getCluster() {
      return cluster;
   }

   public void setCluster(String cluster) {
      this.cluster = cluster;
   }

   /** {@code server[:port][/context]}, the part of the node's URL before {@code /ccs}. */
   public String getServerWithPort() {
      // For server "host", port 8500 and context "cf" this gives "host:8500/cf". A port of 0 or
      // below and an empty context are left out, so only "host" remains. An unset server prints as
      // "null".
      return server + (port > 0 ? ":" + port : "") + (jeeContext.isEmpty() ? "" : "/" + jeeContext);
   }

   public String getServerWithPortCluster() {
      return getServerWithPort() + " (" + cluster + ")";
   }

   public boolean equals(Object o) {
      if (!(o instanceof CCSClientNode)) {
         return false;
      }
      CCSClientNode n = (CCSClientNode) o;
      // Status fields are ignored here, so two reports from one address compare equal. hashCode
      // must stay built on these same three fields.
      return port == n.port && Objects.equals(server, n.server) && jeeContext.equals(n.jeeContext);
   }

   public int hashCode() {
      // Changing server, port or context while the node is a key in a hash set or map would leave
      // it under the wrong hash.
      return Objects.hash(server, port, jeeContext);
   }

   public String toString() {
      return getServerWithPort() + " running=" + running + " keyValid=" + keyValid + " enabled=" + ccsEnabled
            + " version=" + currentVersion + " environment=" + environment + " cluster=" + cluster;
   }
}
