package coldfusion.cfc;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request of work that does not come over HTTP (a component called directly, a scheduled
 * task): it names only the template it runs; everything else is empty.
 */
public class DummyHttpServletRequest extends HttpServletRequestWrapper {
   private final String pathTranslated;

   public DummyHttpServletRequest(String pathTranslated) {
      super((HttpServletRequest) Proxy.newProxyInstance(DummyHttpServletRequest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
               Class<?> t = method.getReturnType();
               if (t == boolean.class) {
                  return false;
               }
               if (t == int.class || t == long.class) {
                  return t == int.class ? (Object) 0 : (Object) 0L;
               }
               return t == Enumeration.class ? Collections.emptyEnumeration() : null;
            }));
      this.pathTranslated = pathTranslated;
   }

   public String getPathTranslated() {
      return pathTranslated;
   }
}
