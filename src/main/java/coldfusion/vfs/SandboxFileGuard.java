/*
 * Checks file, virtual-file and URL access against the caller's Java access control context, but
 * only while a security manager is installed and both sandbox and JVM security are on. Each check
 * first turns its target into a Permission. Plain paths and ordinary Files become FilePermissions.
 * Virtual files are resolved to a FileObject and unwound through any layered file systems to their
 * base, which is then mapped by type. Network targets yield null and are left to socket checks.
 * Any failure while resolving becomes AllPermission, so the check fails for sandboxed callers, and
 * readAsCaller runs this check before it reads.
 */
package coldfusion.vfs;

import coldfusion.server.ServiceFactory;
import coldfusion.util.IOUtils;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.local.LocalFileName;
import org.apache.commons.vfs2.provider.local.LocalFileSystem;
import org.apache.commons.vfs2.provider.ram.RamFileSystem;

public final class SandboxFileGuard {
   private static final String FILE_SCHEME = "file";
   /**
    * Used when a local layer has no resolvable file on disk, so the caller must hold permission on
    * every file.
    */
   private static final String ALL_FILES = "<<ALL FILES>>";
   private static final Set<String> NETWORK_VFS_SCHEMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[] {
      "http", "https", "http4", "http4s", "http5", "http5s", "ftp", "ftps", "sftp", "webdav4", "webdav4s",
      "svnhttps", "hdfs", "s3"
   })));
   // Granted only to callers that are not sandboxed at all.
   private static final Permission REQUIRE_UNSANDBOXED = new AllPermission();

   private SandboxFileGuard() {
   }

   /**
    * If any of the three conditions is false, every public check returns without checking
    * anything.
    */
   private static boolean enforcing() {
      return System.getSecurityManager() != null
         && ServiceFactory.getSecurityService().isSandboxSecurityEnabled()
         && ServiceFactory.getSecurityService().isJvmSecurityEnabled();
   }

   // A null result means no file check applies (network access is left to socket checks).
   static Permission permissionFor(final String actions, final String path) {
      if (!VFSFileFactory.checkIfVFile(path)) {
         return new FilePermission(path, actions);
      }
      // Paths that VFSFileFactory marks are checked on their raw text, without resolving a
      // FileObject.
      if (VFSFileFactory.needsPermissionCheck(path)) {
         return new VFilePermission(path, actions);
      }
      if (isNetworkScheme(UriParser.extractScheme(path))) {
         return null;
      }
      return resolvedPermission(actions, () -> {
         return new VFile(path).getFileObject();
      });
   }

   private static boolean isNetworkScheme(final String scheme) {
      // Lowercasing with Locale.ROOT makes "SFTP" match "sftp" regardless of the default locale.
      return scheme != null && NETWORK_VFS_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT));
   }

   private static Permission resolvedPermission(final String actions, final FileObjectSource source) {
      try {
         return layerPermissionFor(actions, source.get());
      } catch (FileSystemException | RuntimeException e) {
         return REQUIRE_UNSANDBOXED;
      }
   }

   private static void enforce(final Permission permission, final AccessControlContext callerContext) {
      if (permission == null) {
         return;
      }
      // A null context checks the current thread's stack. A captured context checks on behalf of
      // the code that captured it.
      if (callerContext == null) {
         AccessController.checkPermission(permission);
      } else {
         callerContext.checkPermission(permission);
      }
   }

   public static void check(final String actions, final String path) {
      if (path != null && enforcing()) {
         enforce(permissionFor(actions, path), null);
      }
   }

   public static void check(final String actions, final String path, final AccessControlContext callerContext) {
      if (path != null && enforcing()) {
         enforce(permissionFor(actions, path), callerContext);
      }
   }

   public static void check(final String actions, final File source) {
      if (source != null && enforcing()) {
         enforce(permissionFor(actions, source), null);
      }
   }

   public static void check(final URL source) {
      if (source != null && enforcing()) {
         enforce(permissionFor(source), null);
      }
   }

   public static void check(final URLConnection connection, final AccessControlContext callerContext) {
      if (connection != null && enforcing()) {
         enforce(permissionFor(connection), callerContext);
      }
   }

   /**
    * The absolute path lets a relative path be checked against the location it resolves to.
    */
   static Permission permissionFor(final String actions, final File source) {
      if (!(source instanceof VFile)) {
         return new FilePermission(source.getAbsolutePath(), actions);
      }
      return resolvedPermission(actions, ((VFile) source)::getFileObject);
   }

   static Permission layerPermissionFor(final String actions, final FileObject file) throws FileSystemException {
      // Follow layered file systems (such as archives) down to the file they are stored in.
      FileObject layer = file;
      FileObject parent;
      // For a zip inside a local file, the zip file system's parent layer is the local one, so the
      // permission names the archive on disk.
      while ((parent = layer.getFileSystem().getParentLayer()) != null) {
         layer = parent;
      }

      FileSystem fileSystem = layer.getFileSystem();
      FileName name = layer.getName();

      if (fileSystem instanceof LocalFileSystem) {
         File local = localFileOf(layer);
         return new FilePermission(local != null ? local.getPath() : ALL_FILES, actions);
      }

      if (fileSystem instanceof RamFileSystem) {
         // Dropping the path's leading slash keeps it from being doubled after the root URI, which
         // ends in a separator.
         String ramPath = name.getRootURI() + name.getPath().substring(1);
         return new VFilePermission(ramPath, actions);
      }

      if (isNetworkScheme(name.getScheme())) {
         return null;
      }

      // Non-network file systems of any other type require an unsandboxed caller.
      return REQUIRE_UNSANDBOXED;
   }

   private static File localFileOf(final FileObject layer) throws FileSystemException {
      FileName name = layer.getName();
      // A local file name maps directly to its root file plus the decoded path.
      if (FILE_SCHEME.equals(name.getScheme()) && name instanceof LocalFileName) {
         return new File(((LocalFileName) name).getRootFile() + name.getPathDecoded());
      }

      // Use the nearest existing ancestor and append the remaining path to its local copy.
      FileObject existing = layer;
      // replicateFile needs an existing file. For /data/new/x.txt where only /data exists, base is
      // the copy of /data and rest is "/new/x.txt".
      while (existing != null && !existing.exists()) {
         existing = existing.getParent();
      }
      // With no existing ancestor, the caller falls back to ALL_FILES.
      if (existing == null) {
         return null;
      }

      File base = layer.getFileSystem().replicateFile(existing, Selectors.SELECT_SELF);
      // This relies on the ancestor's decoded path being a prefix of the layer's path.
      String rest = name.getPathDecoded().substring(existing.getName().getPathDecoded().length());
      return rest.isEmpty() ? base : new File(base, rest);
   }

   static Permission permissionFor(final URL source) {
      try {
         // openConnection does not connect, so this only asks which permission the connection
         // would need.
         return permissionFor(source.openConnection());
      } catch (IOException | RuntimeException e) {
         return REQUIRE_UNSANDBOXED;
      }
   }

   static Permission permissionFor(final URLConnection connection) {
      Permission permission;
      try {
         permission = connection.getPermission();
      } catch (IOException | RuntimeException e) {
         return REQUIRE_UNSANDBOXED;
      }
      // Socket access is checked when the connection is made, so no extra check applies here.
      if (permission instanceof SocketPermission) {
         return null;
      }
      // A null permission from the connection is treated as unknown and requires an unsandboxed
      // caller.
      return permission != null ? permission : REQUIRE_UNSANDBOXED;
   }

   public static byte[] readAsCaller(final String path) throws IOException {
      // Null or empty paths return null without any check or read.
      if (path == null || path.isEmpty()) {
         return null;
      }
      // The check runs on the current thread before any bytes are read, so a denied read throws
      // before the file is opened.
      check("read", path);
      if (VFSFileFactory.checkIfVFile(path)) {
         return IOUtils.toByteArray(VFSFileFactory.getInputStream(path));
      }
      return Files.readAllBytes(new File(path).toPath());
   }

   @FunctionalInterface
   private interface FileObjectSource {
      FileObject get() throws FileSystemException;
   }
}
