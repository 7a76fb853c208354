package coldfusion.vfs;

import java.io.IOException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Paths with a virtual file system scheme ({@code ram://}, {@code zip:}, {@code ftp://}, ...),
 * served by Commons VFS.
 */
public final class VFSFileFactory {
   private VFSFileFactory() {
   }

   private static String scheme(String path) {
      String scheme = path == null ? null : UriParser.extractScheme(path);
      // A single letter is a Windows drive, not a scheme.
      return scheme == null || scheme.length() < 2 ? null : scheme.toLowerCase(Locale.ROOT);
   }

   /** True for a path that names a file system VFS provides, other than plain local files. */
   public static boolean checkIfVFile(String path) {
      String scheme = scheme(path);
      try {
         // file: paths are left to java.io.File. A scheme that no provider knows also counts as
         // local.
         return scheme != null && !scheme.equals("file") && privileged(() -> VFS.getManager().hasProvider(scheme));
      } catch (FileSystemException e) {
         // If the manager cannot be obtained, the path is treated as local.
         return false;
      }
   }

   /** True for the in-memory file system, whose files are checked by name. */
   public static boolean needsPermissionCheck(String path) {
      return "ram".equals(scheme(path));
   }

   static FileObject resolve(String path) throws FileSystemException {
      return privileged(() -> VFS.getManager().resolveFile(path));
   }

   /**
    * Runs a VFS call in this class's own rights, not a sandboxed caller's: VFS reads system properties
    * (such as vfs.rootURI) and opens archives. SandboxFileGuard checks the caller before a virtual file
    * is read; a local one is read in the caller's rights.
    */
   private static <T> T privileged(PrivilegedExceptionAction<T> action) throws FileSystemException {
      try {
         return AccessController.doPrivileged(action);
      } catch (PrivilegedActionException e) {
         // Only checked exceptions are wrapped, and every action passed here throws only
         // FileSystemException, so the cast holds.
         throw (FileSystemException) e.getException();
      }
   }

   public static InputStream getInputStream(String path) throws IOException {
      // A path that is not virtual is still opened through VFS here, not through FileInputStream.
      return checkIfVFile(path) ? getInputStream(new VFile(path)) : resolve(path).getContent().getInputStream();
   }

   /** A local file, or a VFile for a path on a virtual file system. */
   public static java.io.File getFileObject(String path) {
      return checkIfVFile(path) ? new VFile(path) : new java.io.File(path);
   }

   public static java.io.File getFileObject(String dir, String name) {
      return getFileObject(dir + (dir.endsWith("/") ? "" : "/") + name);
   }

   public static InputStream getInputStream(java.io.File file) throws IOException {
      // Only the VFS read runs privileged. A local File is opened in the caller's own rights.
      return file instanceof VFile ? privileged(() -> ((VFile) file).getFileObject().getContent().getInputStream()) : new java.io.FileInputStream(file);
   }

   /** Opens the file for writing, replacing what it held; a virtual one through VFS. */
   public static OutputStream getOutputStream(String path) throws FileNotFoundException {
      if (!checkIfVFile(path)) {
         // A local path skips VFS entirely.
         return new FileOutputStream(path);
      }
      try {
         return resolve(path).getContent().getOutputStream();
      } catch (FileSystemException e) {
         // The signature allows only FileNotFoundException, so the VFS error is kept as its cause.
         throw (FileNotFoundException) new FileNotFoundException(path).initCause(e);
      }
   }
}
