/*
 * Checks how protocol buffer schemas are compiled into descriptors by an external protoc binary,
 * cached per schema file, recompiled when the file changes, and refused when malformed or out of
 * reach. Setup runs once for the class. It points the server root at a shared temporary directory,
 * registers a runtime service, and links the system protoc into the OS- and architecture-specific
 * bin directory under that root. Each test writes schemas into its own directory and calls
 * ProtocolBufferUtils.getProtocolBuffer. That method takes a file path, a path relative to a given
 * directory, or schema text itself.
 */
package coldfusion.runtime.protobuf;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CFProtoBufCoreTest {
   /**
    * The root is static so that the one protoc link made in install serves every test, while dir
    * is fresh for each test.
    */
   @TempDir
   static Path root;

   @TempDir
   Path dir;

   /** Debian's protoc, linked where the server looks for it. */
   @BeforeAll
   static void install() throws Exception {
      CFService._rootdir = root.toString();
      ServiceFactory.setRuntimeService(new RuntimeServiceImpl());
      // The path joins the detected OS and architecture values under bin/protoc, so the link lands
      // in the directory meant for the current machine.
      Path bin = root.resolve(Paths.get("bin", "protoc", PlatformDetector.getOS().getValue(), PlatformDetector.getOsArchitecture().getValue(), "bin"));
      Files.createDirectories(bin);
      // Creating a symbolic link does not check its target, so compilation works only if
      // /usr/bin/protoc exists on the test machine.
      Files.createSymbolicLink(bin.resolve("protoc"), Paths.get("/usr/bin/protoc"));
   }

   /**
    * Copies the iterable of names into a list, so it can be compared with List.equals, which also
    * checks order.
    */
   private static List<String> names(CFProtocolBuffer pb) {
      List<String> l = new ArrayList<>();
      pb.getProtoNames().forEach(l::add);
      return l;
   }

   @Test
   void compilesCachesAndRecompilesChangedSchemas() throws Exception {
      Files.writeString(dir.resolve("address.proto"), "syntax = \"proto3\";\nmessage Address { string city = 1; }\n");
      File person = dir.resolve("person.proto").toFile();
      Files.writeString(person.toPath(), "syntax = \"proto3\";\nimport \"address.proto\";\nmessage Person { string name = 1; Address home = 2; }\n");

      CFProtocolBuffer pb = ProtocolBufferUtils.getProtocolBuffer(person.getPath(), null);
      // The imported address.proto is found next to the importing file and is listed before
      // person.proto.
      assertEquals(List.of("address.proto", "person.proto"), names(pb));
      assertEquals("Address", pb.getFileDescriptor().findMessageTypeByName("Person").findFieldByName("home").getMessageType().getName());
      // A second call for the unchanged path returns the same instance.
      assertSame(pb, ProtocolBufferUtils.getProtocolBuffer(person.getPath(), null), "cached");

      Files.writeString(person.toPath(), "syntax = \"proto3\";\nmessage Person { string name = 1; int32 age = 3; }\n");
      // Moving the modification time five seconds ahead makes the rewrite count as a change even
      // if both writes fall within the same timestamp. The next call then returns a new instance
      // built from the new text.
      person.setLastModified(System.currentTimeMillis() + 5000);
      CFProtocolBuffer changed = ProtocolBufferUtils.getProtocolBuffer(person.getPath(), null);
      assertNotSame(pb, changed);
      assertNotNull(changed.getFileDescriptor().findMessageTypeByName("Person").findFieldByName("age"));

      // Text that is not a path is taken as the schema itself, and its only message M is the first
      // message type.
      CFProtocolBuffer inline = ProtocolBufferUtils.getProtocolBuffer("syntax = \"proto3\"; message M { string a = 1; }", null);
      assertEquals("M", inline.getFileDescriptor().getMessageTypes().get(0).getName());
   }

   @Test
   void badSchemasAreRefused() throws Exception {
      Files.writeString(dir.resolve("broken.proto"), "syntax = \"proto3\";\nmessage Broken { string a = ; }\n");
      ProtocolBufferUtils.ProtocolBufferSerializationException syntax = assertThrows(ProtocolBufferUtils.ProtocolBufferSerializationException.class,
         () -> ProtocolBufferUtils.getProtocolBuffer("broken.proto", dir.toString()));
      assertTrue(syntax.getMessage().contains("broken.proto:2"), syntax.getMessage());

      // Inline text that fails to compile gets a generic message instead of protoc's output.
      assertEquals("The schema is not valid.", assertThrows(ProtocolBufferUtils.ProtocolBufferSerializationException.class,
         () -> ProtocolBufferUtils.getProtocolBuffer("message {", null)).getMessage());
      Files.writeString(dir.resolve("outside.proto"), "syntax = \"proto3\";\n");
      Files.createDirectories(dir.resolve("protos"));
      // A relative path that climbs out of the given directory with .. gets the same generic
      // message, although outside.proto exists.
      assertEquals("The schema is not valid.", assertThrows(ProtocolBufferUtils.ProtocolBufferSerializationException.class,
         () -> ProtocolBufferUtils.getProtocolBuffer("../outside.proto", dir.resolve("protos").toString())).getMessage());
      assertThrows(ProtocolBufferUtils.ProtocolBufferSerializationException.class, () -> ProtocolBufferUtils.getProtocolBuffer("ram://m.proto", null));
      // more error lines than a pipe holds
      StringBuilder many = new StringBuilder("syntax = \"proto3\";\nmessage Many {\n");
      // Each of the 2000 fields uses an undefined type, so protoc prints one error per field. The
      // preemptive 30 second timeout fails the test if reading that much output blocks.
      for (int i = 1; i <= 2000; i++)
         many.append("  Missing").append(i).append(" f").append(i).append(" = ").append(i).append(";\n");
      Files.writeString(dir.resolve("many.proto"), many.append("}\n"));
      ProtocolBufferUtils.ProtocolBufferSerializationException undefined = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(
         ProtocolBufferUtils.ProtocolBufferSerializationException.class, () -> ProtocolBufferUtils.getProtocolBuffer("many.proto", dir.toString())));
      // The error for the last field is still in the message, so protoc's whole output was read.
      assertTrue(undefined.getMessage().contains("\"Missing2000\" is not defined"), undefined.getMessage());
   }
}
