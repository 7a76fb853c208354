// Stand-in for the CFML engine's component loader: a component name here is the name of a Java
// class with a public no-argument constructor, made into a TemplateProxy.
package coldfusion.runtime;

public final class TemplateProxyFactory {
   private TemplateProxyFactory() {
   }

   public static TemplateProxy resolveName(String cfcName, NeoPageContext pageContext) throws Throwable {
      return new TemplateProxy(Class.forName(cfcName).getDeclaredConstructor().newInstance());
   }
}
