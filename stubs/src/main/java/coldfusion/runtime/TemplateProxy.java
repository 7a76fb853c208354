// Stand-in for the CFML engine's component proxy (a CFC instance). Either the component is a Java
// object whose methods are called by name, ignoring case, through reflection; or it is a .cfc
// file: its "this.x = value;" settings (string, number, boolean, struct and array literals) are
// read from the file, and its functions, which cannot be compiled here, are Java code given to
// define().
package coldfusion.runtime;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.PageContext;

public class TemplateProxy {
   private static final Map<String, Map<String, UDFMethod>> DEFINED = new ConcurrentHashMap<>();
   private static final Pattern THIS_SET = Pattern.compile("\\bthis\\.(\\w+)\\s*=\\s*", Pattern.CASE_INSENSITIVE);

   private final AttributeCollection metadata = new AttributeCollection();
   private final Struct thisScope = new Struct();
   private final Map<String, UDFMethod> methods;
   private final Object component;
   private String src;
   private int pos;

   /** Gives the component at this path its functions. */
   public static void define(String cfcPath, UDFMethod... functions) throws IOException {
      Map<String, UDFMethod> m = DEFINED.computeIfAbsent(new File(cfcPath).getCanonicalPath(), k -> new ConcurrentHashMap<>());
      for (UDFMethod f : functions) {
         m.put(f.getName().toLowerCase(), f);
      }
   }

   public TemplateProxy(Object component) {
      this.component = component;
      methods = Map.of();
      metadata.put("name", component.getClass().getName());
   }

   TemplateProxy(File file, String name) throws IOException {
      component = null;
      metadata.put("name", name);
      metadata.put("path", file.getPath());
      methods = DEFINED.getOrDefault(file.getCanonicalPath(), Map.of());
      src = Files.readString(file.toPath(), StandardCharsets.UTF_8);
      Matcher m = THIS_SET.matcher(src);
      while (m.find()) {
         pos = m.end();
         try {
            thisScope.put(m.group(1), value());
         } catch (RuntimeException e) {
            // a value that is not a literal is left to the engine
         }
      }
   }

   public Object getMetadata() {
      return metadata;
   }

   public Map getThisScope() {
      return thisScope;
   }

   public UDFMethod getMethod(String name) {
      return methods.get(name.toLowerCase());
   }

   public Object invoke(String name, Object[] args, PageContext pageContext) throws Throwable {
      UDFMethod m = getMethod(name);
      if (m != null) {
         return m.run(args == null ? new Object[0] : args);
      }
      for (Method jm : component == null ? new Method[0] : component.getClass().getMethods()) {
         if (jm.getName().equalsIgnoreCase(name) && jm.getParameterCount() == args.length) {
            try {
               return jm.invoke(component, args);
            } catch (InvocationTargetException e) {
               throw e.getCause();
            }
         }
      }
      throw new ExpressionException("The method " + name + " was not found in component " + metadata.get("name") + ".");
   }

   private Object value() {
      skip();
      char c = src.charAt(pos);
      // A string literal is kept as written apart from doubled quotes, so a CFML expression such
      // as #name# inside it stays as plain text here, whereas the CFML engine evaluates #...#
      // expressions in a string literal.
      if (c == '"' || c == '\'') {
         StringBuilder b = new StringBuilder();
         for (pos++;; pos++) {
            char d = src.charAt(pos);
            if (d == c && (pos + 1 >= src.length() || src.charAt(pos + 1) != c)) {
               pos++;
               return b.toString();
            }
            b.append(d);
            if (d == c) {
               pos++;
            }
         }
      }
      if (c == '{' || c == '[') {
         boolean struct = c == '{';
         Map s = new Struct();
         Array a = new Array();
         pos++;
         while (skip() != (struct ? '}' : ']')) {
            if (struct) {
               // A bare key keeps the case it is written in, whereas ColdFusion upper-cases an
               // unquoted key of a struct literal and keeps the case only of a quoted one.
               Object key = src.charAt(pos) == '"' || src.charAt(pos) == '\'' ? value() : word();
               skip();
               pos++; // '=' or ':'
               s.put(key, value());
            } else {
               a.add(value());
            }
            if (skip() == ',') {
               pos++;
            }
         }
         pos++;
         return struct ? s : a;
      }
      String w = word();
      if (w.equalsIgnoreCase("true") || w.equalsIgnoreCase("yes")) {
         return Boolean.TRUE;
      }
      if (w.equalsIgnoreCase("false") || w.equalsIgnoreCase("no")) {
         return Boolean.FALSE;
      }
      return w.matches("-?\\d+") ? (Object) Integer.valueOf(w) : Double.valueOf(w);
   }

   private String word() {
      int start = pos;
      while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || "_.-".indexOf(src.charAt(pos)) >= 0)) {
         pos++;
      }
      if (start == pos) {
         throw new IllegalStateException("not a literal at " + pos);
      }
      return src.substring(start, pos);
   }

   private char skip() {
      while (Character.isWhitespace(src.charAt(pos))) {
         pos++;
      }
      return src.charAt(pos);
   }
}
