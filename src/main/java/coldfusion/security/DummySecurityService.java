/*
 * Implements SecurityService with methods that keep no state: each one either has an empty body or
 * returns a constant. Queries give null, false or 0, and crossSiteProtectString hands back its own
 * argument. There are no fields, so setters have no effect on later getters, and calls may come in
 * any order. Lifecycle calls return without throwing, even though they declare ServiceException.
 */
package coldfusion.security;

import coldfusion.runtime.Array;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;
import coldfusion.util.FastHashtable;

import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The class can stand wherever a SecurityService is needed. Every permission, password and access
 * check here says no or does nothing, and every getter for configuration or users returns null
 * instead of an empty collection.
 */
public class DummySecurityService implements SecurityService {
   public void start() throws ServiceException {
   }

   public void stop() throws ServiceException {
   }

   public void restart() throws ServiceException {
   }

   /**
    * A constant 0 is returned whether or not start, stop or restart has been called, since none of
    * them records anything.
    */
   public int getStatus() {
      return 0;
   }

   public ServiceMetaData getMetaData() {
      return null;
   }

   /**
    * Returns null for every name, including names that were passed to setProperty just before,
    * because setProperty discards its arguments.
    */
   public Object getProperty(String name) {
      return null;
   }

   public void setProperty(String name, Object value) {
   }

   public Map getResourceBundle() {
      return null;
   }

   public void addServiceListener(ServiceListener listener) {
   }

   public Map getContexts() {
      return null;
   }

   public BasicPolicy getBasicPolicy() {
      return null;
   }

   public HashMap getCompiledCrossSiteScriptPatterns() {
      return null;
   }

   /**
    * The input is returned unchanged; for example, "<script>" comes back as "<script>". A null
    * input gives null back.
    */
   public String crossSiteProtectString(String s) {
      return s;
   }

   public boolean isJvmSecurityEnabled() {
      return false;
   }

   public boolean isSandboxSecurityEnabled() {
      return false;
   }

   public void setSandboxSecurityEnabled(boolean enabled) {
   }

   /**
    * Returns normally for any Permission, including null, so code that relies on a thrown
    * exception to block an action will never see one.
    */
   public void checkPermission(Permission perm) {
   }

   /**
    * Has an empty body: no credentials are checked and no exception is raised.
    */
   public void authenticateAdmin() {
   }

   public void setAdminPassword(String p) {
   }

   public boolean isAdminSecurityEnabled() {
      return false;
   }

   public void setAdminSecurityEnabled(boolean b) {
   }

   public boolean isAdminUserIdRequired() {
      return false;
   }

   public void setAdminUserIdRequired(boolean b) {
   }

   public boolean isAdminUser() {
      return false;
   }

   public boolean isRootAdminUser() {
      return false;
   }

   public String getRootAdminUserId() {
      return null;
   }

   /**
    * Gives false for any password, including null and the empty string, and so does each other
    * password or user check below.
    */
   public boolean checkAdminPassword(String p) {
      return false;
   }

   public boolean checkAdminUserIdPassword(String userId, String p) {
      return false;
   }

   public boolean checkAdminUserIdPassword(String userId, String p, boolean isHashed) {
      return false;
   }

   public boolean checkRDSUserIdPassword(String userId, String p) {
      return false;
   }

   public boolean checkRDSUserIdPassword(String userId, String p, boolean validateAdmin) {
      return false;
   }

   public String getAdminHash(String adminUserId, Object o) {
      return null;
   }

   /**
    * Returns null rather than an empty Vector, so a caller must check for null before it iterates
    * over the roles.
    */
   public Vector getRoles(String adminUserId) {
      return null;
   }

   public boolean isSecureProfile() {
      return false;
   }

   /**
    * These access queries and canAccessPage below give false for any argument, so every gate that
    * consults them reports no access.
    */
   public boolean canAccessAdministrator() {
      return false;
   }

   public boolean canAccessRDS() {
      return false;
   }

   public boolean canAccessRDS(String userId) {
      return false;
   }

   public boolean canAccessPage(String page) {
      return false;
   }

   public List getAllAdminRoles() {
      return null;
   }

   public String getL10NRoleName(String role, String locale) {
      return null;
   }

   public void setRdsPassword(String p) {
   }

   public boolean checkRdsPassword(String p) {
      return false;
   }

   public boolean isRdsSecurityEnabled() {
      return false;
   }

   public boolean getUseSingleRdsPassword() {
      return false;
   }

   public void setUseSingleRdsPassword(boolean b) {
   }

   public void setRdsSecurityEnabled(boolean b) {
   }

   /**
    * Returns null for any username; the overload with the sandbox flag below does the same.
    */
   public AuthorizedUser getAuthorizedUser(String username) {
      return null;
   }

   public AuthorizedUser getAuthorizedUser(String username, boolean detailSandboxes) {
      return null;
   }

   public boolean checkAuthorizedUsers(String username, String password) {
      return false;
   }

   public Map getSettings() {
      return null;
   }

   /**
    * The new map is dropped, so getSettings still returns null afterwards, and no ServiceException
    * is ever thrown.
    */
   public void setSettings(Map newSettings) throws ServiceException {
   }

   public void registerWithWatchService() {
   }

   public void setEnableWatch(boolean enableWatch) {
   }

   public void setAuthorizedUser(AuthorizedUser user) {
   }

   public String getAllowedIPList() {
      return null;
   }

   public void setAllowedIPList(String allowedIP) {
   }

   /**
    * The seed is discarded, so getAdminHash and getRDSHash still return null after this call.
    */
   public void setSeed(String seed) throws Exception {
   }

   public void loadSandboxes(ConfigMap sandboxes) {
   }

   public void setAuthorizedUsers(FastHashtable users) {
   }

   public void setCrossSiteScriptPatterns(ConfigMap crossSiteScriptPatterns) {
   }

   public String getRDSHash(String adminUserId, Object o) {
      return null;
   }

   /**
    * No token is built, so the result is null; verifyAuth below also returns null for any
    * authInfo.
    */
   public String createAuthToken(String username, String appName, String password, boolean isNTLM, boolean allowConcurrent) {
      return null;
   }

   public void processLogoutAuth(String authInfo, String session) {
   }

   public String verifyAuth(String authInfo) {
      return null;
   }

   /**
    * Returns null, and the usernamepassword array that is passed in is left exactly as the caller
    * supplied it.
    */
   public String[] parseAuthInfo(String authInfo, String[] usernamepassword) {
      return null;
   }

   public String getAllowedAdminIPList() {
      return null;
   }

   public void setAllowedAdminIPList(String allowedIP) {
   }

   public boolean isRdsEnabled() {
      return false;
   }

   public void setRdsEnabled(boolean b) {
   }

   public boolean isRdsPasswordSet() {
      return false;
   }

   public void setSecureProfile(boolean flag) {
   }

   public void enableSecureProfile() throws ServiceException {
   }

   public void disableSecureProfile() throws ServiceException {
   }

   /**
    * Returns null rather than an empty Set; the array form below also returns null.
    */
   public Set<SecureProfileSetting> getAllSecureProfileSettings() {
      return null;
   }

   public Array getAllSecureProfileSettingsInArray() {
      return null;
   }

   public void loadSecureProfileHelper() throws ServiceException {
   }

   public void setAuthenticated(boolean b, SecurityTable secTab) {
   }

   public void removeAuthenticated() {
   }

   /**
    * Always null, even after setAuthenticated has been called with a SecurityTable, because that
    * table is never stored.
    */
   public SecurityTable getSecurityState() {
      return null;
   }

   public boolean isAllowConcurrentAdminLogin() {
      return false;
   }

   public void setAllowConcurrentAdminLogin(boolean allowConcurrentAdminLogin) {
   }

   /**
    * Every argument, including the lists and the LDAP, SAML and group flags, is ignored, so no
    * user is added.
    */
   public void setAuthorizedUser(String username, String password, String description, boolean allowAdminAccess, boolean allowRDSAccess, boolean allowAdminAPIAccess, List enabledDataSources, List filePermissions, List roles, List exposedServices, boolean isLdap, boolean isSaml, boolean isGroup) {
   }

   public boolean checkAdminPassword(String p, boolean isHashed) {
      return false;
   }

   public boolean isAdminClientCertAuthEnabled() {
      return false;
   }

   public String checkAdminUserClientCertificate() {
      return null;
   }

   /**
    * The LDAP settings are discarded, so getAdminLdapConfiguration below still returns null.
    */
   public void setAdminLdapConfiguration(String host, String tcpPort, String userBaseContext, String groupBaseContext, String userbindDN, String userbindPass, boolean isSSLEnabled, boolean isStartTLSEnabled, String userConfig, String usernameAttr, String groupConfig, String groupnameAttr, String timeout) {
   }

   public Map getAdminLdapConfiguration() {
      return null;
   }

   public void deleteAdminLdapConfig() {
   }

   public boolean isAuthorizedUser(String adminUserId) {
      return false;
   }

   public void authExternalConnect() {
   }

   public void authExternalDisconnect() {
   }

   public boolean authExternalLookupUser(boolean user, String username) {
      return false;
   }

   public List authExternalAuthenticateUser(String username, String password) {
      return null;
   }

   public boolean authExternalVerifyConnection(Map config) {
      return false;
   }

   public boolean authExternalVerifyLdapUser(boolean user, String name) {
      return false;
   }

   public void setExternalAuth(String type, Struct config) {
   }

   public String getExternalAuth() {
      return null;
   }

   public HashMap getAdminSamlConfig() {
      return null;
   }

   public void deleteAdminSamlConfig() {
   }

   public String getUserType(String username) {
      return null;
   }

   /**
    * Returns null rather than the password it was given, which differs from
    * crossSiteProtectString, where the argument is passed through.
    */
   public String decryptLdapBindPassword(String password) {
      return null;
   }
}
