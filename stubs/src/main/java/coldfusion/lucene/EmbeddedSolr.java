// Stand-in for the Solr server the product bundles and starts with its own Jetty launcher: a real
// Solr (solr-core) run in this JVM by solr-test-framework's JettySolrRunner on 127.0.0.1, at
// http://127.0.0.1:<port>/solr, with its home made from the home and collection template shipped
// in coldfusion/lucene/solr/.
package coldfusion.lucene;

import coldfusion.server.CFService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;
import org.eclipse.jetty.servlet.ServletHolder;

public final class EmbeddedSolr {
   private static final String[] HOME = {"solr.xml", "template/conf/schema.xml", "template/conf/solrconfig.xml"};

   private EmbeddedSolr() {
   }

   /** Starts Solr with its home in home (made if it has no solr.xml); port 0 picks a free one. */
   public static JettySolrRunner start(File home, int port) throws Exception {
      for (String name : HOME) {
         File f = new File(home, name);
         if (!f.exists()) {
            f.getParentFile().mkdirs();
            try (InputStream in = EmbeddedSolr.class.getResourceAsStream("solr/" + name)) {
               Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }
      // Collections live where cfcollection puts them, and a search over several goes to shards.
      System.setProperty("solr.allowPaths", "*");
      System.setProperty("solr.disable.allowUrls", "true");
      JettySolrRunner solr = new JettySolrRunner(home.getAbsolutePath(), JettyConfig.builder().setContext("/solr")
         .setPort(port).stopAtShutdown(true).withServlet(new ServletHolder(new Ok()), "").build());
      solr.start();
      return solr;
   }

   /** Answers the liveness probe on the base URL, as the admin pages of a full Solr do. */
   static class Ok extends HttpServlet {
      protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
         resp.setContentType("text/plain");
      }
   }

   /** Starts Solr with its home in {@code <root>/solr} on the port -Dsolr.port (8983). */
   public static void main(String[] args) throws Exception {
      JettySolrRunner solr = start(new File(CFService.getRoot(), "solr"), Integer.getInteger("solr.port", 8983));
      System.out.println("Solr ready on " + solr.getBaseUrl() + " (home " + solr.getSolrHome() + ")");
   }
}
