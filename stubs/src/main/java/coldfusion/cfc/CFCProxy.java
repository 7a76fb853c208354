// Stand-in for the CFML engine's component proxy: it loads a .cfc through the stand-in
// TemplateProxyFactory, seeds its this scope with the given defaults and runs its functions
// through a one-filter chain.
package coldfusion.cfc;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;

import java.io.File;
import java.util.Map;

public class CFCProxy {
   protected TemplateProxy template;
   private boolean applicationExecution = true;

   public CFCProxy(String path, Map thisDefaults, boolean directInvoke) throws Throwable {
      FusionContext fc = FusionContext.getCurrent();
      template = TemplateProxyFactory.resolveFile(fc == null ? null : fc.pageContext, new File(path));
      for (Object e : thisDefaults.entrySet()) {
         template.getThisScope().putIfAbsent(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
      }
   }

   public Map getThisScope() {
      return template.getThisScope();
   }

   public UDFMethod getMethod(String name) {
      return template.getMethod(name);
   }

   public void setApplicationExecution(boolean applicationExecution) {
      this.applicationExecution = applicationExecution;
   }

   protected String getApplicationName() {
      Object name = template.getThisScope().get("name");
      return name == null ? null : name.toString();
   }

   /** Runs a function outside a request (no request, response or output). */
   public Object invoke(String methodName, Object[] args, Object request, Object response, Object out, CFCProxy caller) throws Throwable {
      FusionFilter chain = getComponentFilterChain(methodName, args);
      return chain.invoke(FusionContext.getCurrent());
   }

   protected FusionFilter getComponentFilterChain(String fname, Object[] args) throws Throwable {
      return new CFCProxyFilter(template, fname, args);
   }
}
