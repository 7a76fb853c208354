/*
 * Builds a UrlScope from a proxied request whose only non-null answer is the query string, then
 * checks percent decoding, case of keys, repeated keys and changes of encoding.
 */
package coldfusion.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class UrlScopeTest {
   private static UrlScope urlScope(String queryString) {
      HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
         new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getQueryString") ? queryString : null);
      UrlScope url = new UrlScope();
      url.fillUrl(request);
      return url;
   }

   @Test
   void queryStringFillsTheScope() {
      FusionContext ctx = new FusionContext();
      // The empty-name flag is kept on the current FusionContext, so one is installed here and
      // cleared in finally before other tests run.
      FusionContext.setCurrent(ctx);
      try {
         // Keys match without regard to case, the repeated x values join as "1,2", X2= keeps an
         // empty string, and =z, which has no name, sets the null-parameter flag.
         UrlScope url = urlScope("name=J%C3%BCrgen&x=1&X2=&x=2&=z");
         assertEquals("Jürgen", url.get("NAME"));
         assertEquals("1,2", url.get("x"));
         assertEquals("", url.get("x2"));
         assertTrue(ctx.hasNullParamInURL());
      } finally {
         FusionContext.setCurrent(null);
      }
   }

   @Test
   void otherCharsetAndUnknownCharset() {
      UrlScope url = urlScope("name=J%FCrgen&k=%82%A0");
      // Setting an encoding decodes the same query again: %FC is ü in ISO-8859-1, and %82%A0 is
      // U+3042 in Shift_JIS.
      url.setEncoding("ISO-8859-1");
      assertEquals("Jürgen", url.get("name"));
      url.setEncoding("Shift_JIS");
      assertEquals("\u3042", url.get("k"));
      assertThrows(UrlScope.UnsupportedCharacterEncodingException.class, () -> url.setEncoding("no-such-charset"));
      // A bad percent escape leaves the scope empty rather than throwing.
      assertEquals(0, urlScope("a=%zz").size());
   }
}
