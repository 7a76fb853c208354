/*
 * Builds a sandbox for user u from a temporary lib/neo-security.json that grants read on
 * everything under app/. It then reads files through SandboxFileGuard.readAsCaller in an access
 * context that holds only that user's folders. Without a JVM security manager, a file outside the
 * sandbox is still read. With one installed, reads inside the sandbox succeed and reads outside
 * fail, and the same holds for entries inside zip archives.
 */
package coldfusion.vfs;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.security.AuthorizedUser;
import coldfusion.security.SecurityManager;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SandboxFileGuardTest {
   @TempDir
   Path root;

   @Test
   void sandboxedReadsStayInTheSandbox() throws Exception {
      CFService._rootdir = root.toString();
      Path sandbox = Files.createDirectories(root.resolve("app"));
      Files.writeString(sandbox.resolve("in.txt"), "inside");
      Files.writeString(root.resolve("out.txt"), "outside");
      Files.createDirectories(root.resolve("lib"));
      // A FilePermission target ending in /- covers every file below the folder, at any depth.
      Files.writeString(root.resolve("lib/neo-security.json"), "{\"sandboxSecurityEnabled\": true, \"users\": [{\"username\": \"u\","
         + " \"sandboxes\": [{\"CLASS\": \"java.io.FilePermission\", \"TARGET\": \"" + sandbox + "/-\", \"ACTION\": \"read\"}]}]}");
      SecurityManager service = new SecurityManager();
      service.start();
      ServiceFactory.setSecurityService(service);
      AuthorizedUser user = service.getAuthorizedUser("u");
      // This domain has no code source, and its permissions are the user's authorized folders.
      // Running doPrivileged with this context therefore limits reads to those folders.
      AccessControlContext sandboxed = new AccessControlContext(new ProtectionDomain[] {
         new ProtectionDomain(null, user.getAuthorizedFolders())});

      // Without a JVM security manager nothing is enforced.
      assertEquals("outside", new String(SandboxFileGuard.readAsCaller(root.resolve("out.txt").toString())));

      // The policy grants everything, so the only limit on the checks below is the sandboxed
      // context.
      Policy.setPolicy(new Policy() {
         public boolean implies(ProtectionDomain domain, Permission permission) {
            return true;
         }
      });
      System.setSecurityManager(new java.lang.SecurityManager());
      try {
         assertEquals("inside", new String(AccessController.doPrivileged(
            (PrivilegedExceptionAction<byte[]>) () -> SandboxFileGuard.readAsCaller(sandbox.resolve("in.txt").toString()), sandboxed)));
         assertThrows(AccessControlException.class, () -> AccessController.doPrivileged(
            (PrivilegedExceptionAction<byte[]>) () -> SandboxFileGuard.readAsCaller(root.resolve("out.txt").toString()), sandboxed));
         // An archive is read inside the sandbox; outside it the check names the archive.
         String inZip = "zip:" + zip(sandbox.resolve("a.zip")).toUri() + "!/z.txt";
         assertEquals("zipped", new String(AccessController.doPrivileged(
            (PrivilegedExceptionAction<byte[]>) () -> SandboxFileGuard.readAsCaller(inZip), sandboxed)));
         Path outZip = zip(root.resolve("b.zip"));
         AccessControlException e = assertThrows(AccessControlException.class, () -> AccessController.doPrivileged(
            (PrivilegedExceptionAction<byte[]>) () -> SandboxFileGuard.readAsCaller("zip:" + outZip.toUri() + "!/z.txt"), sandboxed));
         // The denied permission names the archive file on disk, not the zip: URL of the entry.
         assertEquals(new java.io.FilePermission(outZip.toString(), "read"), e.getPermission());
      } finally {
         // Removing the security manager keeps it from carrying into later tests in the same JVM.
         System.setSecurityManager(null);
      }
   }

   private static Path zip(Path file) throws Exception {
      try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(file))) {
         out.putNextEntry(new java.util.zip.ZipEntry("z.txt"));
         out.write("zipped".getBytes());
      }
      return file;
   }
}
