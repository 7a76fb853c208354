package coldfusion.document;

import coldfusion.document.spi.PageNoCallbackHandler;

/**
 * Puts the page numbers into the cfdocument scope, where headers and footers read them.
 */
public class DefaultPageNoCallbackHandler implements PageNoCallbackHandler {
   private final DocumentScope scope;

   public DefaultPageNoCallbackHandler(DocumentScope scope) {
      this.scope = scope;
   }

   /**
    * Called for each printed page before its header and footer are built, so those read this
    * page's numbers.
    */
   public void pageChanged(int currPage, int totalPages, int sectionPage, int totalSectionPages) {
      scope.put("CURRENTPAGENUMBER", currPage);
      scope.put("TOTALPAGECOUNT", totalPages);
      scope.put("CURRENTSECTIONPAGENUMBER", sectionPage);
      scope.put("TOTALSECTIONPAGECOUNT", totalSectionPages);
   }
}
