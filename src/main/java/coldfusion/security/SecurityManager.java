/*
 * Loads the security settings from a JSON file in the settings folder into one shared map, then
 * answers every RDS, admin and sandbox question by reading that map. start swaps the whole map in
 * a single volatile write, so each reader sees one whole map, and restart only reads the file
 * again. Flags and texts fall back to defaults when a key is missing or has the wrong type. Users
 * are matched by name ignoring case, and passwords are compared in constant time.
 */
package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.server.ServiceException;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's security service: RDS and sandbox settings and the users, read from
 * {@code lib/neo-security.json} when the service starts. A missing file leaves RDS off and
 * sandbox security off.
 */
public class SecurityManager extends DummySecurityService {
   public static final String SETTINGS_FILE = "neo-security.json";

   /** The right to create Java objects from CFML (createObject("java"), cfobject). */
   public static final Permission CREATE_JAVA_OBJECT = new RuntimePermission("coldfusion.createObject.java");

   /**
    * Starts empty so every getter works before start; the map is only ever replaced, never changed
    * in place.
    */
   private volatile Map<String, Object> settings = Collections.emptyMap();

   public void start() throws ServiceException {
      File file = CFService.getFile(SETTINGS_FILE);
      // A missing file is not an error: the settings become empty, so RDS and sandbox security are
      // off and the defaults below apply.
      if (!file.isFile()) {
         settings = Collections.emptyMap();
         return;
      }
      try {
         // Gson reads JSON objects as maps, arrays as lists and numbers as Double; a file holding
         // only null gives null, which becomes the empty map.
         Map<String, Object> read = new Gson().fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), Map.class);
         settings = read == null ? Collections.emptyMap() : read;
      } catch (IOException | RuntimeException e) {
         CFLogs.SECURITY_LOG.error("Could not read " + file + ": " + e.getMessage());
         throw new ServiceException(e);
      }
   }

   public void restart() throws ServiceException {
      start();
   }

   private boolean flag(String key, boolean fallback) {
      Object v = settings.get(key);
      // Only a real JSON boolean counts: a "true" string or a 1 for rdsEnabled falls back to
      // false.
      return v instanceof Boolean ? (Boolean) v : fallback;
   }

   private String text(String key, String fallback) {
      Object v = settings.get(key);
      return v == null ? fallback : v.toString();
   }

   private Map user(String username) {
      Object users = settings.get("users");
      if (username != null && users instanceof List) {
         for (Object u : (List) users) {
            // The first matching entry wins, so a second user with the same name differing only in
            // case is never reached.
            if (u instanceof Map && username.equalsIgnoreCase(String.valueOf(((Map) u).get("username")))) {
               return (Map) u;
            }
         }
      }
      return null;
   }

   private static boolean same(Object expected, String given) {
      // MessageDigest.isEqual takes the same time wherever the bytes first differ. A null on
      // either side is a mismatch, so a user with no password set can never log in.
      return expected != null && given != null
         && MessageDigest.isEqual(expected.toString().getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
   }

   public boolean isJvmSecurityEnabled() {
      return System.getSecurityManager() != null;
   }

   public boolean isSandboxSecurityEnabled() {
      return flag("sandboxSecurityEnabled", false);
   }

   /**
    * With sandbox security on, a permission passes only when an entry of the settings'
    * {@code sandboxes} grants it: its CLASS is the permission's class and its TARGET the
    * permission's name, or "*".
    */
   public void checkPermission(Permission perm) {
      if (!isSandboxSecurityEnabled()) {
         return;
      }
      Object granted = settings.get("sandboxes");
      // Entries are matched on the permission's exact runtime class name; for a FilePermission
      // check, only entries whose CLASS is "java.io.FilePermission" are looked at.
      for (Object e : SandBoxHelper.findSecuritySettings(granted instanceof List ? (List) granted : null, perm.getClass().getName())) {
         Object target = ((Map) e).get("TARGET");
         // The TARGET must equal the permission name exactly; a lone "*" is the only wildcard.
         if ("*".equals(target) || perm.getName().equals(target)) {
            return;
         }
      }
      // Reached when no entry granted the permission; the exception carries the permission, and
      // its message comes from the resource bundle.
      throw new AccessControlException(coldfusion.util.RB.getString(this, "SecurityManager.denied", perm.getName()), perm);
   }

   public boolean isRdsEnabled() {
      return flag("rdsEnabled", false);
   }

   public boolean isRdsSecurityEnabled() {
      // RDS security and the single RDS password default to on when the settings leave them unset.
      return flag("rdsSecurityEnabled", true);
   }

   public boolean getUseSingleRdsPassword() {
      return flag("useSingleRdsPassword", true);
   }

   public String getRootAdminUserId() {
      return text("rootAdminUserId", "admin");
   }

   public String getAllowedAdminIPList() {
      return text("allowedAdminIPList", "");
   }

   public boolean checkRdsPassword(String p) {
      return same(settings.get("rdsPassword"), p);
   }

   public boolean checkRDSUserIdPassword(String userId, String p, boolean validateAdmin) {
      Map u = user(userId);
      return u != null && same(u.get("password"), p);
   }

   public boolean canAccessRDS(String userId) {
      Map u = user(userId);
      // The root admin may use RDS without allowRDSAccess, but must still appear among the users.
      return u != null && (Boolean.TRUE.equals(u.get("allowRDSAccess")) || userId.equalsIgnoreCase(getRootAdminUserId()));
   }

   public AuthorizedUser getAuthorizedUser(String username) {
      Map u = user(username);
      if (u == null) {
         return null;
      }
      Map m = new HashMap(u);
      // Works on a copy so the added defaults never touch the shared settings; each of the three
      // flags becomes false when the entry lacks it.
      for (String k : new String[] {"isLdap", "isSaml", "isGroup"}) {
         m.putIfAbsent(k, Boolean.FALSE);
      }
      return new AuthorizedUser(m, false);
   }
}
