// Stand-in for the CFML engine's user-defined function: the engine compiles a CFML function
// into a subclass; here the function's body is given as Java code.
package coldfusion.runtime;

public class UDFMethod {
   /** The body of the function: its arguments in, its return value out. */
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

   Object run(Object[] args) throws Throwable {
      return body.call(args);
   }
}
