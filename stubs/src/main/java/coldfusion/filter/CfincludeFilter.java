// Stand-in for the CFML engine's cfinclude: it cannot run CFML, so of an Application.cfm it
// runs only the cfapplication tag, which names the application.
package coldfusion.filter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CfincludeFilter {
   private static final Pattern APP = Pattern.compile("<cfapplication\\b[^>]*?\\bname\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

   public void include(String path, FusionContext context) throws Throwable {
      Matcher m = APP.matcher(Files.readString(new File(path).toPath(), StandardCharsets.UTF_8));
      if (m.find()) {
         context.setApplicationName(m.group(1));
      }
   }
}
