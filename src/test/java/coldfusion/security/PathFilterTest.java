/*
 * Checks two allow-list filters read from lib/pathfilter.json, one for report template files and
 * one for native CFX libraries. The file is written once, before any test, with absolute patterns
 * under the temporary root. Report paths are checked through a shared instance, and library paths
 * through a static validate method.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.CFService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathFilterTest {
   @TempDir
   static Path root;

   @BeforeAll
   static void pathfilter() throws Exception {
      // The filter file's place is fixed when the validator class loads.
      CFService._rootdir = root.toString();
      Files.createDirectories(root.resolve("lib"));
      Files.createDirectories(root.resolve("My Reports/sub"));
      Files.createDirectories(root.resolve("cfx"));
      // The report entry holds two patterns joined by " ; ", and one directory name contains a
      // space. This checks that neither the separator nor the space breaks parsing.
      Files.writeString(root.resolve("lib/pathfilter.json"), "{\"reporttemplatepath\": \"" + root + "/My Reports/** ; "
         + root + "/other/*.cfr\", \"cppcfxlibrarypaths\": \"" + root + "/cfx/*.so\"}");
   }

   @Test
   void reportTemplatesOnTheAllowListOnly() throws Exception {
      ReportTemplatePathFilter filter = ReportTemplatePathFilter.getInstance();
      File allowed = root.resolve("My Reports/sub/a.cfr").toFile();
      // An allowed file comes back in canonical form, and it does not need to exist.
      assertEquals(allowed.getCanonicalFile(), filter.validateAndResolve(allowed, null, false));
      File trusted = root.resolve("trusted").toFile();
      // A file inside the directory passed as second argument is accepted although it matches no
      // pattern, and the upper-case extension .CFR passes.
      assertEquals(new File(trusted, "b.CFR").getCanonicalFile(), filter.validateAndResolve(new File(trusted, "b.CFR"), trusted, false));

      SecurityException outside = assertThrows(SecurityException.class,
         () -> filter.validateAndResolve(root.resolve("elsewhere/a.cfr").toFile(), null, false));
      assertEquals("Report template path is not permitted.", outside.getMessage());
      // A path that starts in the allowed directory but climbs out with .. is judged by where it
      // resolves to.
      assertThrows(SecurityException.class,
         () -> filter.validateAndResolve(root.resolve("My Reports/../elsewhere/a.cfr").toFile(), null, false));
      // A file with a non-template extension inside the allowed tree is refused.
      assertThrows(SecurityException.class, () -> filter.validateAndResolve(root.resolve("My Reports/a.txt").toFile(), null, false));
   }

   @Test
   void cppCfxLibrariesOnTheAllowListOnly() throws Exception {
      Files.createFile(root.resolve("cfx/lib.so"));
      // A request naming lib.dll resolves to the lib.so that exists, and that path is returned.
      assertEquals(root.resolve("cfx/lib.so").toString(), CppCfxLibraryPathFilter.validate(root.resolve("cfx/lib.dll").toString()));
      // A relative path is refused, and so is a .so file outside the allowed cfx directory.
      assertThrows(CppCfxLibraryPathFilter.CppCfxLibraryNotPermittedException.class, () -> CppCfxLibraryPathFilter.validate("cfx/lib.so"));
      assertThrows(CppCfxLibraryPathFilter.CppCfxLibraryNotPermittedException.class,
         () -> CppCfxLibraryPathFilter.validate(root.resolve("lib/other.so").toString()));
   }
}
