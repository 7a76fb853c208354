package examples;

import coldfusion.filter.FusionContext;
import coldfusion.filter.GridFieldProcessor;
import coldfusion.filter.UrlScope;
import coldfusion.jwt.StandardJwtProvider;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Does the CFML engine's part for the runtime functions: calls them on the command line's
 * arguments and prints what they return.
 * <pre>
 *   strings  TEXT N SEARCH REPL   Left, Right, Wrap (breaks stripped), Replace SEARCH by REPL (scope ALL)
 *   regex    PATTERN TEXT REPL    REFind, REReplace, REMatch on the RE2 and the Java engine
 *                                 (REPL back-references: \N on RE2, $N on the Java engine)
 *   callback TEXT SEARCH          Replace and REReplace with a UDF that upper-cases and numbers each match
 *   url      QUERYSTRING CHARSET  the URL scope of a request with that query string, read in CHARSET
 *   grid     FIELDNAME VALUE      a posted cfgrid field decoded into the form scope (\001-\004 as written)
 *   jwt      JSON BASE64SECRET PASSPHRASE  HS256-signed and PBES2-encrypted JWTs, created and verified
 *   graphql  ENDPOINT DIR         fetches the schema, sanitizes it, writes DIR/example/schema-sanitized.json
 *                                 (the outbound policy of -Dcoldfusion.home applies)
 * </pre>
 */
public class RuntimeFunctionsExample {
   public static void main(String[] a) throws Exception {
      FusionContext ctx = new FusionContext();
      // The page context is initialized without a request and bound to ctx before ctx is made
      // current.
      new NeoPageContext(ctx).initialize(new CFPage(), null, null, null, false, 0, false);
      FusionContext.setCurrent(ctx);
      RuntimeServiceImpl runtime = new RuntimeServiceImpl();
      // The regex case switches engines on this same registered instance.
      ServiceFactory.setRuntimeService(runtime);
      switch (a[0]) {
         case "strings":
            int n = Integer.parseInt(a[2]);
            System.out.println("Left: " + StringFunc.Left(a[1], n) + "\nRight: " + StringFunc.Right(a[1], n));
            // Wrap gets the absolute value, so a negative N still gives a positive width.
            System.out.print("Wrap:\n" + StringFunc.Wrap(a[1], Math.abs(n), true));
            System.out.println("Replace: " + StringFunc.Replace(a[1], a[3], a[4], "ALL"));
            break;
         case "regex":
            // RE2 runs first, then Java, and the Java engine stays enabled afterwards.
            for (boolean javaEngine : new boolean[] { false, true }) {
               runtime.setJavaRegexEngineEnabled(javaEngine);
               // REFind takes the pattern first, while REReplace and REMatch2 take the text first.
               System.out.println((javaEngine ? "Java" : "RE2") + " engine: REFind " + StringFunc.REFind(a[1], a[2], 1, true, "ALL", true)
                  + ", REReplace " + StringFunc.REReplace(a[2], a[1], a[3], "ALL", true)
                  + ", REMatch " + StringFunc.REMatch2(a[2], a[1], false));
            }
            break;
         case "callback":
            UDFMethod udf = new UDFMethod("upper", args -> {
               // The first argument is either a map holding "matches" or the match text itself.
               // args[3] is printed as the match number.
               Object match = args[0] instanceof Map ? ((Map<?, ?>) args[0]).get("matches") : args[0];
               return "[" + match.toString().toUpperCase() + "#" + args[3] + "]";
            });
            System.out.println("Replace: " + StringFunc.Replace(a[1], a[2], udf, "ALL", false));
            System.out.println("REReplace: " + StringFunc.REReplace(a[1], a[2], udf, "ALL", true));
            break;
         case "url":
            // The proxy answers only getQueryString. Every other method returns null, which throws
            // NullPointerException for a primitive return type.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
               new Class<?>[] { HttpServletRequest.class }, (p, m, args) -> m.getName().equals("getQueryString") ? a[1] : null);
            // The scope is filled in the initializer, before setEncoding is called.
            UrlScope url = new UrlScope() {
               {
                  fillUrl(request);
               }
            };
            url.setEncoding(a[2]);
            System.out.println("URL scope (" + url.getEncoding() + "): " + url);
            break;
         case "grid":
            Map<Object, Object> form = new Struct();
            // The typed "\001" to "\004" become control characters 1 to 4: "a\001b" is a, U+0001,
            // b.
            form.put(a[1], a[2].replace("\\001", "\001").replace("\\002", "\002").replace("\\003", "\003").replace("\\004", "\004"));
            GridFieldProcessor.decode(form, a[1]);
            // The raw field is removed so that only the decoded entries print.
            form.remove(a[1]);
            System.out.println("form: " + form);
            break;
         case "jwt":
            StandardJwtProvider jwt = new StandardJwtProvider();
            Map<String, Object> config = Map.of("algorithm", "HS256", "generateIssuedAt", true);
            // Signing uses a deserialized map keyed by a[2]. Encryption takes the raw JSON text
            // with passphrase a[3].
            String signed = jwt.createSignedJWT(JSONUtils.deserializeJSON(a[1]), a[2], config);
            System.out.println("signed: " + signed + "\nverified: " + jwt.verifySignedJwt(signed, a[2], config));
            Map<String, Object> jwe = Map.of("algorithm", "PBES2-HS256+A128KW", "encryption", "A128CBC-HS256");
            String encrypted = jwt.createEncryptedJwt(a[1], a[3], jwe);
            System.out.println("encrypted: " + encrypted + "\ndecrypted: " + jwt.verifyEncryptedJwt(encrypted, a[3], jwe));
            break;
         case "graphql":
            // GraphQLSchemaSanitizer is package-private: the GraphQL client service of its package calls it.
            Class<?> c = Class.forName("coldfusion.graphql.client.GraphQLSchemaSanitizer");
            // The timeout is 60 seconds, and 10 << 20 is 10,485,760 bytes (10 MiB).
            byte[] schema = (byte[]) call(c, "fetchIntrospectionSchema", a[1], Collections.emptyMap(), Duration.ofSeconds(60), 10 << 20);
            Object sanitized = call(c, "sanitize", schema);
            Object count = call(sanitized, "neutralizedCount");
            File written = (File) call(c, "writeSanitizedSchema", new File(a[2]), "example", call(sanitized, "json"));
            System.out.println("neutralized " + count + " description(s); wrote " + written);
            break;
         default:
            System.out.println("unknown: " + a[0]);
      }
   }

   /**
    * Only declared methods are searched, not inherited ones. The first match by name and argument
    * count wins, and a Class target is invoked statically.
    */
   private static Object call(Object target, String name, Object... args) throws Exception {
      Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
      for (Method m : c.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(target instanceof Class ? null : target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }
}
