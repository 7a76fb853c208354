// Stand-in for the CFML engine's component proxy (a CFC instance): here the component is a Java
// object and its methods are called by name, ignoring case, through reflection.
package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.jsp.PageContext;

public class TemplateProxy {
   private final Object component;

   public TemplateProxy(Object component) {
      this.component = component;
   }

   public Object invoke(String method, Object[] args, PageContext pageContext) throws Throwable {
      for (Method m : component.getClass().getMethods()) {
         if (m.getName().equalsIgnoreCase(method) && m.getParameterCount() == args.length) {
            try {
               return m.invoke(component, args);
            } catch (InvocationTargetException e) {
               throw e.getCause();
            }
         }
      }
      throw new ExpressionException("Method " + method + " not found in " + component.getClass().getName());
   }
}
