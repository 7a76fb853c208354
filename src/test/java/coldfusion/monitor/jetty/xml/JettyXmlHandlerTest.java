/*
 * Checks that a missing file fails with a wrapped FileNotFoundException. Then it writes a
 * jetty.xml with one connector, reads and changes its port, and checks that the saved file keeps
 * its DOCTYPE and is closed. Finally it clears the static singleton and repeats the update on the
 * same file with no DOCTYPE.
 */
package coldfusion.monitor.jetty.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connector port of a jetty.xml (with a DOCTYPE that is not fetched) is read and changed. */
class JettyXmlHandlerTest {
   @Test
   void readsAndChangesTheConnectorPort(@TempDir Path dir) throws Exception {
      Exception missing = assertThrows(JettyXmlHandler.JettyXMLException.class,
            () -> JettyXmlHandler.getInstance(new File(dir.toFile(), "none.xml")));
      // The handler wraps the I/O failure in its own exception, and keeps the original as the
      // cause.
      assertInstanceOf(FileNotFoundException.class, missing.getCause());

      Path xml = dir.resolve("jetty.xml");
      Files.writeString(xml, "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure_9_3.dtd\">\n"
            + "<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\">\n"
            + " <Call name=\"addConnector\"><Arg><New class=\"org.eclipse.jetty.server.ServerConnector\">\n"
            + "  <Set name=\"host\">127.0.0.1</Set><Set name=\"port\">8995</Set>\n"
            + " </New></Arg></Call>\n</Configure>\n");
      JettyXmlHandler handler = JettyXmlHandler.getInstance(xml.toFile());
      assertEquals("8995", handler.getPortValue());
      // A connector with no SSL settings is reported as http.
      assertEquals("http", handler.getProtocol());
      handler.updatePort("9001");
      String saved = Files.readString(xml);
      // The port is rewritten in place, and the DOCTYPE survives in its SYSTEM form.
      assertTrue(saved.contains("<Set name=\"port\">9001</Set>") && saved.contains("<!DOCTYPE Configure SYSTEM"), saved);
      // /proc/self/fd lists this process's open descriptors. Each one is resolved and compared
      // with the real path of the saved file.
      for (File fd : new File("/proc/self/fd").listFiles()) {
         assertNotEquals(xml.toRealPath().toString(), fd.getCanonicalPath(), "the saved file is left open");
      }

      Field instance = JettyXmlHandler.class.getDeclaredField("instance"); // the first file wins: forget it
      instance.setAccessible(true);
      // Setting the static field to null makes the next getInstance read the given file again.
      instance.set(null, null);
      // Removes the DOCTYPE to show that a file without one can also be updated.
      Files.writeString(xml, saved.replaceAll("<!DOCTYPE[^>]*>", ""));
      JettyXmlHandler.getInstance(xml.toFile()).updatePort("9002");
      assertTrue(Files.readString(xml).contains("<Set name=\"port\">9002</Set>"));
   }
}
