/*
 * Holds how content is fetched over a URL connection: proxy host, port and credentials, HTTP
 * authentication credentials and user agent. Every field is a mutable property that stays null
 * until set, except the proxy port.
 */
package coldfusion.document.spi.core;

/**
 * How content is fetched: proxy, credentials and user agent.
 */
public class URLConnectionSettings implements Cloneable {
   private String proxyHost, proxyUser, proxyPassword, authUserName, authPassword, userAgent;
   /**
    * Is 80 until set; setProxyPort stores any int without checking its range.
    */
   private int proxyPort = 80;

   /**
    * Copies fields with Object.clone; since every field is a String or an int, the copy shares no
    * mutable state, so setters on one leave the other unchanged.
    */
   public Object clone() {
      try {
         return super.clone();
      } catch (CloneNotSupportedException e) {
         // Cannot be reached while the class implements Cloneable, so the checked exception
         // becomes an Error.
         throw new InternalError(e);
      }
   }

   public String getProxyHost() {
      return proxyHost;
   }

   public void setProxyHost(String proxyHost) {
      this.proxyHost = proxyHost;
   }

   public int getProxyPort() {
      return proxyPort;
   }

   public void setProxyPort(int proxyPort) {
      this.proxyPort = proxyPort;
   }

   public String getProxyUser() {
      return proxyUser;
   }

   public void setProxyUser(String proxyUser) {
      this.proxyUser = proxyUser;
   }

   public String getProxyPassword() {
      return proxyPassword;
   }

   public void setProxyPassword(String proxyPassword) {
      this.proxyPassword = proxyPassword;
   }

   public String getAuthUserName() {
      return authUserName;
   }

   public void setAuthUserName(String authUserName) {
      this.authUserName = authUserName;
   }

   public String getAuthPassword() {
      return authPassword;
   }

   public void setAuthPassword(String authPassword) {
      this.authPassword = authPassword;
   }

   public String getUserAgent() {
      return userAgent;
   }

   public void setUserAgent(String userAgent) {
      this.userAgent = userAgent;
   }
}
