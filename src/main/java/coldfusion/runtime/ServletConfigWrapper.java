/*
 * Delegates each ServletConfig call to the wrapped config and returns its answer as it is, so a
 * subclass can override one method and keep the rest.
 */
package coldfusion.runtime;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/** Hands a servlet's configuration on unchanged. */
public class ServletConfigWrapper implements ServletConfig {
   private final ServletConfig config;

   /**
    * A null config is stored as given, and every later call then throws NullPointerException.
    */
   public ServletConfigWrapper(ServletConfig config) {
      this.config = config;
   }

   public String getServletName() {
      return config.getServletName();
   }

   public ServletContext getServletContext() {
      return config.getServletContext();
   }

   public String getInitParameter(String name) {
      return config.getInitParameter(name);
   }

   public Enumeration<String> getInitParameterNames() {
      return config.getInitParameterNames();
   }
}
