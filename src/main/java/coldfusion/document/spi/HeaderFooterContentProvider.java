package coldfusion.document.spi;

/**
 * Gives the HTML of a page's header or footer.
 */
public interface HeaderFooterContentProvider {
   String getContent(int currPage, int totalPages, int sectionPage, int totalSectionPages) throws Throwable;

   /**
    * The static provider returns the server default charset, read when it is created.
    */
   String getCharset();
}
