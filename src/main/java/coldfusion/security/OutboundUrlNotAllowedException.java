package coldfusion.security;

import coldfusion.runtime.ApplicationException;

/**
 * A URL that the outbound network policy refuses.
 */
public class OutboundUrlNotAllowedException extends ApplicationException {
   /**
    * Takes the already localized refusal text built by OutboundUrlAllowList.
    */
   public OutboundUrlNotAllowedException(String message) {
      super(message);
   }
}
