/*
 * Starts an embedded Solr and then the server services, and points the Solr service at the running
 * instance's port. It makes the "example" collection only when no core of that name exists, then
 * indexes each file found under the folder. It searches with the remaining arguments joined as
 * criteria and prints the hits and suggestions. Both servers are stopped in the finally block,
 * whether or not a step fails.
 */
package examples;

import coldfusion.lucene.EmbeddedSolr;
import coldfusion.lucene.SolrServiceImpl;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.search.ExtensionMatcher;
import coldfusion.tagext.search.SolrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.solr.embedded.JettySolrRunner;

/**
 * What cfcollection, cfindex and cfsearch do: makes the collection "example" (if Solr has none of
 * that name), indexes the files of the folder given, searches for the words given, prints the hits.
 * Usage: SearchExample folder word...
 */
public class SearchExample {
   public static void main(String[] args) throws Exception {
      // The canonical path is the folder key that the index records.
      File folder = new File(args[0]).getCanonicalFile();
      // Words are joined with single spaces, so "red fox" becomes the criteria "red fox"; with no
      // words the criteria is empty.
      String criteria = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
      // Solr starts under <root>/solr on port 0, so the system picks a free port; the real port is
      // read back below.
      JettySolrRunner solr = EmbeddedSolr.start(new File(CFService.getRoot(), "solr"), 0);
      try {
         CFService.start(0);
         SolrServiceImpl service = (SolrServiceImpl) ServiceFactory.getSolrService();
         service.setSolrPort(solr.getLocalPort());
         String url = SolrUtils.getSolrURL(service);

         // cfcollection action="create" collection="example"
         if (!SolrUtils.getCoreNames(url).contains("example")) {
            // On a rerun the existing core is reused, so earlier documents stay in the collection.
            service.registerCollection("example", service.getSolrHome() + "/example");
         }
         // cfindex action="update" type="path" key=folder extensions="*.*" recurse="yes" urlpath="/docs"
         ArrayList<File> files = new ArrayList<>();
         // Recursion is on, so files in subfolders are collected too.
         new ExtensionMatcher("*.*").getFiles(files, folder, true);
         coldfusion.runtime.Struct indexed = SolrUtils.addDocument(SolrUtils.getSolrClient(url, "example"), folder.getPath(), files,
            "/docs", "", "", "", "en", null, null, null, true, false);
         // Comparing DOCCOUNT with the number of files collected shows how many were not indexed.
         System.out.println("Indexed " + indexed.get(SolrUtils.DOCCOUNT) + " of " + files.size() + " files; errors: " + indexed.get(SolrUtils.ERRORS));

         // cfsearch collection="example" criteria=... contextpassages="2" suggestions="always"
         Map<String, Object> found = SolrUtils.getSearchResult(url, "example", criteria, "", 1, 10, "[", "]", "", "", null,
            "english", 2, 120, true, null, null, "title,url,score,type,context,summary", 1);
         System.out.println(found.get("NUMFOUND") + " hits for \"" + criteria + "\" in " + found.get("EXECUTION_TIME") + " ms");
         // Each hit is a map with upper-case keys such as SCORE, URL, TITLE, TYPE and CONTEXT.
         for (Object hit : (ArrayList) found.get("RESULT")) {
            Map h = (Map) hit;
            System.out.println(h.get("SCORE") + "  " + h.get("URL") + "  " + h.get("TITLE") + "  (" + h.get("TYPE") + ")\n    " + h.get("CONTEXT"));
         }
         System.out.println("Suggestions: " + found.get("SUGGESTMAP"));
      } finally {
         // The server services stop before Solr, the reverse of the start order.
         CFService.stop();
         solr.stop();
      }
   }
}
