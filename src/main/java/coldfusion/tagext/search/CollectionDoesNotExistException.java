/*
 * Search-engine error that holds the collection name it concerns in a public field.
 */
package coldfusion.tagext.search;

import coldfusion.runtime.SearchEngineException;

public class CollectionDoesNotExistException extends SearchEngineException {
   public String collection;

   public CollectionDoesNotExistException(String collection) {
      this.collection = collection;
   }
}
