package coldfusion.document.spi;

import coldfusion.document.DocumentSection;

/**
 * Writes a laid-out section's pages.
 */
public interface Exporter {
   /**
    * Any failure reaches the caller as a general Exception.
    */
   void export(DocumentSection section) throws Exception;
}
