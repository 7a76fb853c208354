package coldfusion.tagext.search;

import coldfusion.runtime.QueryVector;
import coldfusion.runtime.SearchEngineException;
import coldfusion.sql.QueryTable;

import java.util.Map;
import java.util.Vector;

/**
 * The index tag's helpers that the Solr indexing calls, and its errors.
 */
public class IndexTag {
   /** The 1-based number of the query column named col (any case). */
   public static int findKey(QueryTable table, String col) {
      int index = table.findColumn(col);
      // The code treats 0 as "no such column", since valid column numbers start at 1.
      if (index == 0) {
         throw new IndexInvalidAttributevalueException(new IllegalArgumentException("No column " + col + " in the query"));
      }
      return index;
   }

   /** The row's value of the column named colOrLiteral; a name that is no column is used as it is. */
   public static String getIndexData(QueryVector vector, String colOrLiteral, int row) {
      if (colOrLiteral == null || colOrLiteral.isEmpty()) {
         return "";
      }
      try {
         return vector.getData(row, findKey(vector.getTable(), colOrLiteral));
      } catch (IndexInvalidAttributevalueException e) {
         // Falling back to the text itself lets an attribute hold either a column name or a fixed
         // value.
         return colOrLiteral;
      }
   }

   /** The URL of a file: the URL path joined with the file's name. */
   public static String formatUrlpath(String url, String key) {
      if (url == null || url.isEmpty()) {
         return "";
      }
      String name = new java.io.File(key).getName();
      return url.endsWith("/") ? url + name : url + "/" + name;
   }

   /** The suffix of the language called language in the service's list. */
   public static String getSolrLanguageSuffix(Vector<Map> languages, String language, String collections) {
      if (languages != null) {
         for (Map l : languages) {
            // Names match in any case. language must not be null.
            if (language.equalsIgnoreCase(String.valueOf(l.get("name")))) {
               return String.valueOf(l.get("suffix"));
            }
         }
      }
      // A null list and a missing language both end here.
      throw new SearchTag.SearchProblemException("Language " + language + " is not set up for " + collections);
   }

   public static class KeyIsNotDirectoryException extends SearchEngineException {
      public String key;

      public KeyIsNotDirectoryException(String key) {
         this.key = key;
      }
   }

   /** An indexing error, with the cause's message. */
   public static class IndexProblemException extends SearchEngineException {
      public String error;

      public IndexProblemException(Throwable cause) {
         // String.valueOf turns a null message into the text "null".
         error = String.valueOf(cause.getMessage());
         // Keeps the original exception as the cause for stack traces.
         initCause(cause);
      }
   }

   public static class IndexInvalidAttributevalueException extends IndexProblemException {
      public IndexInvalidAttributevalueException(Throwable cause) {
         super(cause);
      }
   }

   public static class IndexInvalidAttributeException extends IndexProblemException {
      public IndexInvalidAttributeException(Throwable cause) {
         super(cause);
      }
   }

   public static class DIHIndexingException extends IndexProblemException {
      public DIHIndexingException(Throwable cause) {
         super(cause);
      }
   }
}
