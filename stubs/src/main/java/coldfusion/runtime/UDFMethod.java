// Stand-in for the CFML engine's user-defined function (compiled from a cffunction): here the
// function's body is Java code.
package coldfusion.runtime;

public class UDFMethod {
   /** The function's body. */
   public interface Body {
      Object call(Object[] args) throws Throwable;
   }

   private final String name;
   private final Body body;

   public UDFMethod(String name, Body body) {
      this.name = name;
      this.body = body;
   }

   public String getName() {
      return name;
   }

   public Object invoke(Object[] args) throws Throwable {
      return body.call(args == null ? new Object[0] : args);
   }
}
