package coldfusion.tagext.net;

import java.net.URI;

/**
 * Resolves the URL a tag names against the page it runs in.
 */
public class ResolvePage {
   /** The page URL without its query or fragment: the base for relative URLs. */
   public String prepareUrl(String url) {
      if (url == null) {
         return null;
      }
      // Cuts at whichever of '?' and '#' comes first. For example, "a/b#c?d" gives "a/b".
      int end = url.length();
      for (char c : new char[] {'?', '#'}) {
         int i = url.indexOf(c);
         if (i >= 0 && i < end) {
            end = i;
         }
      }
      return url.substring(0, end);
   }

   /** Scheme, host and port of the URL ("http://host:port"), or "" without them. */
   public String baseUrl(String url) {
      try {
         URI u = URI.create(prepareUrl(url));
         // A relative URL has no scheme or authority, so it yields "". A malformed one is caught
         // below and also gives "".
         return u.getScheme() == null || u.getRawAuthority() == null ? "" : u.getScheme() + "://" + u.getRawAuthority();
      } catch (RuntimeException e) {
         return "";
      }
   }

   /**
    * An absolute URL as it is; one starting with "/" against the context URL; another against
    * the parent page. Null when it cannot be resolved.
    */
   public String resolveUrl(String src, String parentUrl, String contextUrl) {
      // A null or badly formed src makes URI.create throw a RuntimeException, which is caught
      // below and gives null.
      try {
         if (URI.create(src).isAbsolute()) {
            return src;
         }
         if (src.startsWith("/")) {
            // contextUrl is joined as it is, so a trailing "/" on it gives a doubled slash.
            return contextUrl + src;
         }
         return parentUrl == null ? null : URI.create(parentUrl).resolve(src).toString();
      } catch (RuntimeException e) {
         return null;
      }
   }
}
