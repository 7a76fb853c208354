/*
 * Invokes the component's serialize and deserialize methods by name through the proxy and passes
 * the arguments by position; any error they raise propagates as Throwable.
 */
package coldfusion.runtime.provider;

import coldfusion.runtime.TemplateProxy;

/**
 * Calls an application's custom serializer component (this.customSerializer): its serialize and
 * deserialize methods.
 */
public class SerializerProxyWrapper {
   private final TemplateProxy proxy;

   public SerializerProxyWrapper(TemplateProxy proxy) {
      this.proxy = proxy;
   }

   public String serialize(Object value, String format) throws Throwable {
      // String.valueOf turns a null result into the text "null".
      return String.valueOf(proxy.invoke("serialize", new Object[] {value, format}, null));
   }

   public Object deserialize(String data, String format, String className) throws Throwable {
      return proxy.invoke("deserialize", new Object[] {data, format, className}, null);
   }
}
