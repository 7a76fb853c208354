/*
 * The contract ServiceFactory hands out for security questions: whether JVM and sandbox security
 * are on, permission checks, and admin and RDS login checks. SecurityManager answers them from its
 * JSON settings.
 */
package coldfusion.server;

import coldfusion.security.AuthorizedUser;

import java.security.Permission;

/**
 * Administrator, RDS and sandbox security.
 */
public interface SecurityService extends Service {
   String crossSiteProtectString(String s);

   boolean isJvmSecurityEnabled();

   boolean isSandboxSecurityEnabled();

   void checkPermission(Permission perm);

   void authenticateAdmin();

   String getRootAdminUserId();

   boolean checkRDSUserIdPassword(String userId, String p, boolean validateAdmin);

   boolean canAccessRDS(String userId);

   boolean checkRdsPassword(String p);

   boolean isRdsSecurityEnabled();

   boolean getUseSingleRdsPassword();

   AuthorizedUser getAuthorizedUser(String username);

   String getAllowedAdminIPList();

   boolean isRdsEnabled();
}
