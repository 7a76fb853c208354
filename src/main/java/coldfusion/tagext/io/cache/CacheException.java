package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

/** An error in keeping a cache or registry. */
public class CacheException extends ApplicationException {
   /**
    * Carries no message or cause. The exception type alone identifies the failure.
    */
   public CacheException() {
   }
}
