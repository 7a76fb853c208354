package coldfusion.runtime.java;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;

/**
 * Finds a class's public constructors and methods for a call. Exact: the name matches and every
 * argument is already of its parameter's type. CFML rules: the name matches ignoring case and
 * the count matches; a candidate every argument converts to is preferred, else the first one
 * (its conversion then reports the argument that does not fit).
 */
public class ObjectHandler implements Introspectable {
   private final Class mClazz;

   public ObjectHandler(Class c) {
      mClazz = c;
   }

   public Class getmClazz() {
      return mClazz;
   }

   public Constructor findConstructor(Object[] args) {
      // Only public constructors are searched. The first exact match in getConstructors() order
      // wins, and that order is not specified.
      for (Constructor c : mClazz.getConstructors()) {
         if (exact(c, args)) {
            return c;
         }
      }
      return null;
   }

   public Constructor findConstructorUsingCFMLRules(Object[] args) {
      return (Constructor) byRules(mClazz.getConstructors(), null, args);
   }

   public Method findMethod(String name, Object[] args) {
      // getMethods() includes inherited public methods. The name match here is case-sensitive.
      for (Method m : mClazz.getMethods()) {
         if (m.getName().equals(name) && exact(m, args)) {
            return m;
         }
      }
      return null;
   }

   public Method findMethodUsingCFMLRules(String name, Object[] args) {
      return (Method) byRules(mClazz.getMethods(), name, args);
   }

   private static Executable byRules(Executable[] all, String name, Object[] args) {
      Executable first = null;
      for (Executable e : all) {
         // A null name means constructors, which only the parameter count filters.
         if ((name == null || e.getName().equalsIgnoreCase(name)) && e.getParameterCount() == args.length) {
            // The first candidate that every argument converts to wins. For f("5") with f(int) and
            // f(Date), f(int) is chosen because "5" parses and Date has no conversion.
            if (ClassUtility.canReInterpret(args, e.getParameterTypes())) {
               return e;
            }
            if (first == null) {
               first = e;
            }
         }
      }
      // null only when no candidate has the right name and count.
      return first;
   }

   private static boolean exact(Executable e, Object[] args) {
      Class[] types = e.getParameterTypes();
      if (types.length != args.length) {
         return false;
      }
      for (int i = 0; i < types.length; i++) {
         Class t = ClassUtility.boxed(types[i]);
         // A boxed value fits its primitive, e.g. Integer for int. A null fits only a reference
         // parameter.
         if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
            return false;
         }
      }
      return true;
   }
}
