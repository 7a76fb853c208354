/*
 * An application error carrying a URL. Its message is the bundle's AuthenticationFailedException
 * text with that URL, shown as "null" when unset.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import java.net.URL;

public class AuthenticationFailedException extends ApplicationException {
   public URL url;

   public AuthenticationFailedException(URL url) {
      this.url = url;
   }

   public String getMessage() {
      return RB.getString(this, "AuthenticationFailedException", String.valueOf(url));
   }
}
