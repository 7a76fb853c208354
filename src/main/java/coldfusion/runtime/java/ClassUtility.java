/*
 * A call into Java goes through UnWrap, which replaces proxies with the objects they hold, then
 * ReInterpret, which converts each argument to its parameter's type; results come back through
 * wrapCustom. ObjectHandler uses canReInterpret to test a candidate's parameter list without
 * keeping the converted values.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.util.RB;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Moves values between CFML and Java: unwraps proxies passed as arguments, converts CFML values
 * (strings, numbers, booleans) to a Java method's parameter types, and wraps returned Java objects
 * that CFML has no type for in a JavaProxy.
 */
public final class ClassUtility {
   private ClassUtility() {
   }

   public static Object[] UnWrap(Class target, Object[] args) {
      // A null argument list becomes an empty array; the copy keeps the caller's array unchanged
      // when proxies are replaced.
      Object[] out = args == null ? new Object[0] : args.clone();
      for (int i = 0; i < out.length; i++) {
         if (out[i] instanceof JavaProxy) {
            out[i] = ((JavaProxy) out[i]).getObject();
         }
      }
      return out;
   }

   /**
    * Converts by position, so types must have at least as many entries as args; the first argument
    * that does not fit throws ExpressionException.
    */
   public static Object[] ReInterpret(Object[] args, Class[] types) {
      Object[] out = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
         out[i] = convert(args[i], types[i]);
      }
      return out;
   }

   static boolean canReInterpret(Object[] args, Class[] types) {
      try {
         ReInterpret(args, types);
         return true;
      } catch (ExpressionException e) {
         return false;
      }
   }

   public static Object wrapCustom(Object o) {
      if (o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Character
         || o instanceof Date || o instanceof Map || o instanceof List || o instanceof Class || o.getClass().isArray()
         || o instanceof JavaProxy) {
         return o;
      }
      return new JavaProxy(o);
   }

   /**
    * Maps a primitive to its wrapper so isInstance can test boxed values; void falls through to
    * Void.class.
    */
   static Class boxed(Class t) {
      if (!t.isPrimitive()) {
         return t;
      }
      return t == int.class ? Integer.class : t == long.class ? Long.class : t == double.class ? Double.class
         : t == boolean.class ? Boolean.class : t == float.class ? Float.class : t == short.class ? Short.class
         : t == byte.class ? Byte.class : t == char.class ? Character.class : Void.class;
   }

   private static Object convert(Object v, Class type) {
      Class t = boxed(type);
      if (v == null) {
         // A null can fill any object parameter but no primitive one.
         if (type.isPrimitive()) {
            throw cannot(null, type);
         }
         return null;
      }
      if (t.isInstance(v)) {
         return v;
      }
      try {
         if (t == String.class) {
            return v.toString();
         }
         if (t == Boolean.class) {
            return Cast._boolean(v);
         }
         // Only a one-character value becomes a char; "ab" falls through to the error.
         if (t == Character.class && v.toString().length() == 1) {
            return v.toString().charAt(0);
         }
         if (Number.class.isAssignableFrom(t) && (v instanceof Number || v instanceof String || v instanceof Boolean)) {
            // Strings are trimmed and parsed, and booleans count as 1 or 0; for example " 3 "
            // gives 3.0.
            double d = v instanceof Number ? ((Number) v).doubleValue() : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : Double.parseDouble(v.toString().trim());
            // Integral targets take only whole values: "3.0" becomes int 3, while "3.5" skips
            // every branch below and ends in the conversion error.
            boolean whole = d == Math.rint(d);
            if (t == Double.class) {
               return d;
            }
            if (t == Float.class) {
               return (float) d;
            }
            if (whole && t == Long.class) {
               return (long) d;
            }
            if (whole && t == Integer.class && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
               return (int) d;
            }
            // As for int, a whole value outside the range, such as 40000 for a short, falls
            // through to the error instead of wrapping.
            if (whole && t == Short.class && d >= Short.MIN_VALUE && d <= Short.MAX_VALUE) {
               return (short) d;
            }
            if (whole && t == Byte.class && d >= Byte.MIN_VALUE && d <= Byte.MAX_VALUE) {
               return (byte) d;
            }
         }
      } catch (NumberFormatException | ExpressionException e) {
         // reported below
      }
      throw cannot(v, type);
   }

   private static ExpressionException cannot(Object v, Class type) {
      return new ExpressionException(RB.getString(ClassUtility.class, "ClassUtility.cannotConvert", String.valueOf(v), type.getName()));
   }
}
