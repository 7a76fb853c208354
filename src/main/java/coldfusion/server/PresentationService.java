package coldfusion.server;

import java.io.File;

/**
 * Turns a presentation deck into one HTML page per slide.
 */
public interface PresentationService {
   /** The deck's file name without its suffix. */
   String getBaseName(File deck);

   /**
    * Writes the slide pictures into {@code outDir} and returns {@code {Integer height, Integer
    * width, String[] html}}: the slide size in points and each slide's HTML.
    */
   Object[] getPageContents(File deck, File outDir);
}
