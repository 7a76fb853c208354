package coldfusion.xml;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Finds the stylesheets that xsl:include and xsl:import name: next to the stylesheet when it was
 * read from a file or URL, in the template's folder when it was given as text.
 */
public class XmlTransformResolver implements URIResolver {
   private final String dir;

   public XmlTransformResolver(InputStream stylesheet, String ref) {
      String parent = null;
      try {
         URI uri = new URI(ref);
         parent = uri.isAbsolute() ? uri.resolve(".").toString() : null;
      } catch (Exception e) {
         // a file path
      }
      // The folder of the file path plus a separator, for example "x/y.xsl" gives its absolute
      // folder ending in a separator.
      dir = parent != null ? parent : new File(ref).getAbsoluteFile().getParent() + File.separator;
   }

   public XmlTransformResolver(Reader stylesheet, String ref) {
      String base = XmlPathUtil.getTemplatePathBaseDir();
      // Without a template base folder, href is used exactly as given.
      dir = base == null ? "" : base + File.separator;
   }

   /** A nested include (with a base) is left to the processor. */
   public Source resolve(String href, String base) {
      if (base != null && !base.isEmpty()) {
         return null;
      }
      String name = dir + href;
      InputStream stream = XmlProcessor.getXMLInputStream(name);
      if (stream == null) {
         return null;
      }
      File file = new File(name);
      // When name is an existing file its file URI becomes the system id, so relative includes
      // inside it resolve against its folder.
      return new StreamSource(stream, file.isFile() ? file.toURI().toString() : name);
   }
}
