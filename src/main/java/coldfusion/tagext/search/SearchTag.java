/*
 * Nests one error type whose constructor passes its message to SearchEngineException.
 */
package coldfusion.tagext.search;

import coldfusion.runtime.SearchEngineException;

/**
 * The search tag's errors.
 */
public class SearchTag {
   public static class SearchProblemException extends SearchEngineException {
      public SearchProblemException(String message) {
         super(message);
      }
   }
}
