// Stand-in for the CFML engine's filter that calls a component function at the end of the
// filter chain.
package coldfusion.cfc;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.runtime.TemplateProxy;

public class CFCProxyFilter extends FusionFilter {
   private final TemplateProxy template;
   private final String method;
   private final Object[] args;
   private boolean appEventInvoker;

   public CFCProxyFilter(TemplateProxy template, String method, Object[] args) {
      this.template = template;
      this.method = method;
      this.args = args;
   }

   public void setAppEvenInvoker(boolean appEventInvoker) {
      this.appEventInvoker = appEventInvoker;
   }

   public Object invoke(FusionContext context) throws Throwable {
      return template.invoke(method, args, context == null ? null : context.pageContext);
   }
}
