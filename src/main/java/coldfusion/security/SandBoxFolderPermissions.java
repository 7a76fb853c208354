/*
 * Collects the file permissions that sandbox settings grant into a standard Permissions set and
 * answers implies checks against it. The list overload keeps only the entries whose CLASS is
 * java.io.FilePermission and builds one FilePermission from each TARGET and ACTION pair; the other
 * methods pass straight through to the wrapped set.
 */
package coldfusion.security;

import java.io.FilePermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * The file permissions that a user's sandboxes grant.
 */
public class SandBoxFolderPermissions extends PermissionCollection {
   private final Permissions permissions = new Permissions();

   /** Adds the java.io.FilePermission entries of the sandboxes. */
   public void add(List sandboxes) {
      for (Object entry : SandBoxHelper.findSecuritySettings(sandboxes, FilePermission.class.getName())) {
         Map m = (Map) entry;
         Object target = m.get("TARGET");
         Object action = m.get("ACTION");
         // An entry that lacks TARGET or ACTION is skipped, so the rest of the list is still
         // added.
         if (target != null && action != null) {
            add(new FilePermission(target.toString(), action.toString()));
         }
      }
   }

   public void add(Permission permission) {
      permissions.add(permission);
   }

   public boolean implies(Permission permission) {
      return permissions.implies(permission);
   }

   public Enumeration<Permission> elements() {
      return permissions.elements();
   }
}
