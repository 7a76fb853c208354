/*
 * Every read method takes the same path: read gets the file's metadata map from SolrUtils and
 * copies its handler entry to the content key. The caller gets that map back and finds the handler
 * value under content.
 */
package coldfusion.tagext.search;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.tika.exception.TikaException;
import org.xml.sax.SAXException;

/**
 * Text and properties of Office documents, read by Tika's Office parsers.
 */
public final class MSDocument {
   /**
    * Private, so the class is used only through its static methods.
    */
   private MSDocument() {
   }

   private static Map<String, String> read(File f) throws IOException, SAXException, TikaException {
      Map<String, String> metadata = SolrUtils.getMetadata(f);
      // The entry is copied, not moved, so the handler key stays in the map as well.
      metadata.put("content", metadata.get("handler"));
      return metadata;
   }

   /**
    * Each format method hands the file to read unchanged, so all of them return the same kind of
    * map.
    */
   public static Map<String, String> readDoc(File f) throws IOException, SAXException, TikaException {
      return read(f);
   }

   public static Map<String, String> readDocx(File f) throws IOException, SAXException, TikaException {
      return read(f);
   }

   public static Map<String, String> readXLS(File f) throws IOException, SAXException, TikaException {
      return read(f);
   }

   public static Map<String, String> readXLSX(File f) throws IOException, SAXException, TikaException {
      return read(f);
   }

   public static Map<String, String> readPPT(File f) throws IOException, SAXException, TikaException {
      return read(f);
   }

   public static Map<String, String> readPPTX(File f) throws IOException, SAXException, TikaException {
      return read(f);
   }
}
