package coldfusion.tagext.search;

import coldfusion.runtime.SearchEngineException;
import coldfusion.server.ServiceFactory;

import java.io.File;

/**
 * Helpers of the search tags.
 */
public final class Utils {
   private Utils() {
   }

   /** Bytes in the folder and all below it; a file's own length. */
   public static long getDirectorySize(File dir) {
      File[] files = dir.listFiles();
      // listFiles gives null for a plain file, which ends the recursion at the file's own length.
      if (files == null) {
         return dir.length();
      }
      long size = 0;
      for (File f : files) {
         size += getDirectorySize(f);
      }
      return size;
   }

   public static boolean isDirectory(File f) {
      return f.isDirectory();
   }

   /** Throws when the Solr server already has a collection of that name (any case). */
   public static void checkCollectionExists(String name) {
      try {
         for (String core : SolrUtils.getCoreNames(SolrUtils.getSolrURL(ServiceFactory.getSolrService()))) {
            if (core.equalsIgnoreCase(name)) {
               throw new IllegalStateException("Collection " + name + " already exists");
            }
         }
      } catch (Exception e) {
         // Catches the name clash thrown above too, so a duplicate surfaces as this exception
         // carrying the clash message.
         throw new UnableToCreateSolrCollectionException(name, e);
      }
   }

   public static class UnableToCreateSolrCollectionException extends SearchEngineException {
      public String collection;
      public String error;

      public UnableToCreateSolrCollectionException(String collection, Throwable cause) {
         this.collection = collection;
         // A cause without a message yields the text "null" here.
         this.error = String.valueOf(cause.getMessage());
         initCause(cause);
      }
   }
}
