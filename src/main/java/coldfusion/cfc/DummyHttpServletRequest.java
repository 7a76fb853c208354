/*
 * Provides a servlet request for running a page with no client behind it. Every call not
 * overridden here reaches a dynamic proxy that answers with an empty value for the method's return
 * type. Attributes live in this object's own map.
 */
package coldfusion.cfc;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request for running a page outside any HTTP request: a GET of the page with no parameters,
 * headers or session, and attributes of its own.
 */
public class DummyHttpServletRequest extends HttpServletRequestWrapper {
   private final String pagePath;
   private final Map<String, Object> attributes = new HashMap<>();

   public DummyHttpServletRequest(String pagePath) {
      // The wrapped request exists only as this proxy; the handler ignores the method's name and
      // its arguments.
      super((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
         (proxy, method, args) -> empty(method.getReturnType())));
      this.pagePath = pagePath;
   }

   /**
    * Answers false, 0, 0L, an empty enumeration or an empty map by type, and null for anything
    * else, such as headers, parameters or the session. The response class reuses it.
    */
   static Object empty(Class<?> type) {
      return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L
         : type == Enumeration.class ? Collections.emptyEnumeration() : type == Map.class ? Collections.emptyMap() : null;
   }

   public String getPathTranslated() {
      return pagePath;
   }

   public String getServletPath() {
      // "/pages/report.cfm" gives "/report.cfm"; the request URI is the same value.
      return "/" + new File(pagePath).getName();
   }

   public String getRequestURI() {
      return getServletPath();
   }

   public String getMethod() {
      return "GET";
   }

   public Object getAttribute(String name) {
      return attributes.get(name);
   }

   public void setAttribute(String name, Object value) {
      attributes.put(name, value);
   }

   public void removeAttribute(String name) {
      attributes.remove(name);
   }

   public Enumeration<String> getAttributeNames() {
      return Collections.enumeration(attributes.keySet());
   }
}
