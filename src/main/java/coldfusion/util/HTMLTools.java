package coldfusion.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * HTML and HTTP helpers.
 */
public final class HTMLTools {
   private HTMLTools() {
   }

   /**
    * Splits a query string into its parameters, each name with its values in the order given.
    * Names and values are URL-decoded as ISO-8859-1, so each byte stays one char and the caller
    * can read the bytes again in the request's charset. A malformed escape throws
    * IllegalArgumentException.
    */
   @SuppressWarnings("unchecked")
   public static FastHashtable parseQueryString(String qs) {
      FastHashtable ht = new FastHashtable();
      // split drops trailing empty strings, and the check below skips inner ones such as
      // "a=1&&b=2".
      for (String pair : qs.split("&")) {
         if (pair.isEmpty()) {
            continue;
         }
         // Only the first '=' splits, so "a=b=c" gives a the value "b=c". A pair with no '=' has
         // an empty value.
         int eq = pair.indexOf('=');
         String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.ISO_8859_1);
         String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1);
         String[] old = (String[]) ht.get(name);
         // A repeated name appends its value: "x=1&x=2" gives x {"1","2"}.
         String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
         values[values.length - 1] = value;
         ht.put(name, values);
      }
      return ht;
   }
}
