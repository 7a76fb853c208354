package coldfusion.xml;

import coldfusion.util.RB;

import java.io.File;
import java.net.URI;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Refuses external entities and DTDs unless XXE is allowed; the schema being validated against
 * (one location, or the locations of a "namespace location ..." list) is always let through.
 * A refusal is reported as a fatal error before it stops the parse.
 */
public class XmlEntityResolver extends DefaultHandler {
   private String schema;
   /**
    * Each instance starts from the process-wide default. setAllowXXE changes only this resolver.
    */
   private boolean allowXXE = XmlProcessor.allowExternalEntities;

   public XmlEntityResolver() {
   }

   public XmlEntityResolver(String schema) {
      this.schema = schema;
   }

   public String getSchema() {
      return schema;
   }

   public void setAllowXXE(boolean allowXXE) {
      this.allowXXE = allowXXE;
   }

   @Override
   public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
      // Returning null lets the parser resolve the entity itself. A null systemId has nothing to
      // compare against the schema.
      if (allowXXE || systemId == null) {
         return null;
      }
      if (schema != null) {
         // The schema is split on whitespace because it may be a "namespace location ..." list.
         // Namespace tokens are compared too.
         for (String location : schema.trim().split("\\s+")) {
            if (!location.isEmpty() && normalize(location).equals(normalize(systemId))) {
               return null;
            }
         }
      }
      SAXParseException refused = new SAXParseException(
            RB.getString(this, "XmlEntityResolver.Refused", systemId), publicId, systemId, -1, -1);
      // The refusal goes to the error handler first, so collected errors include it, and is then
      // thrown to stop the parse.
      fatalError(refused);
      throw refused;
   }

   /** A file URL and a path to the same file compare equal. */
   private static String normalize(String location) {
      try {
         // Backslashes become slashes so that Windows paths can parse as URIs.
         URI uri = new URI(location.replace('\\', '/'));
         if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new File(uri).getAbsolutePath();
         }
         // A one-letter scheme is a drive letter, as in C:/x.xsd, so it is treated as a file path
         // below.
         if (uri.isAbsolute() && uri.getScheme().length() > 1) {
            return uri.toString();
         }
      } catch (Exception e) {
         // a file path
      }
      return new File(location).getAbsolutePath();
   }
}
