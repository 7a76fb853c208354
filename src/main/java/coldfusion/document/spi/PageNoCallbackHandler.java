package coldfusion.document.spi;

/**
 * Told the page numbers before each page's header and footer are made.
 */
public interface PageNoCallbackHandler {
   void pageChanged(int currPage, int totalPages, int sectionPage, int totalSectionPages);
}
