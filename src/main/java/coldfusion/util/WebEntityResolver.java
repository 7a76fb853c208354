package coldfusion.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves DTDs offline: a public or system id maps to a local file; when that file is missing,
 * the copy shipped with the server (same file name, in this package) is used. Anything else
 * resolves to nothing, so no DTD is fetched from the network.
 */
public class WebEntityResolver implements EntityResolver {
   private final Properties mappings;

   public WebEntityResolver(Properties mappings) {
      this.mappings = mappings;
   }

   public InputSource resolveEntity(String publicId, String systemId) throws IOException {
      // The last segment of the system id is the fallback key: "a/b/web.dtd" gives "web.dtd".
      String name = systemId == null ? null : systemId.substring(systemId.lastIndexOf('/') + 1);
      // Lookup order: the public id, then the full system id, then its file name.
      String path = publicId == null ? null : mappings.getProperty(publicId);
      if (path == null && systemId != null) {
         path = mappings.getProperty(systemId, mappings.getProperty(name));
      }
      if (path != null) {
         File f = new File(path);
         if (f.isFile()) {
            InputSource in = new InputSource(new FileInputStream(f));
            in.setSystemId(f.toURI().toString());
            return in;
         }
         // A relative resource name is looked up in this class's package, under the mapped file's
         // name.
         InputStream shipped = WebEntityResolver.class.getResourceAsStream(f.getName());
         if (shipped != null) {
            InputSource in = new InputSource(shipped);
            in.setPublicId(publicId);
            return in;
         }
      }
      // An empty source instead of null, because null tells a SAX parser to open the system id
      // itself.
      return new InputSource(new StringReader(""));
   }
}
