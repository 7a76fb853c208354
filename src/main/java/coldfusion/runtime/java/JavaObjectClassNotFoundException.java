package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;
import coldfusion.util.RB;

/**
 * The class named in createObject("java") is not on the class path.
 */
public class JavaObjectClassNotFoundException extends ObjectException {
   public final String className;

   public JavaObjectClassNotFoundException(String className, Throwable cause) {
      super(cause);
      this.className = className;
   }

   public String getMessage() {
      // The message comes from the resource bundle with the class name filled in.
      return RB.getString(this, "JavaObjectClassNotFoundException", className);
   }
}
