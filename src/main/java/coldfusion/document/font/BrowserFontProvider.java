package coldfusion.document.font;

import coldfusion.document.FontFactoryExt;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The font families the HTML renderer may use: iText's registered families, each with its faces.
 * Rebuilt when the font settings change.
 */
public class BrowserFontProvider {
   private static volatile Map families;

   public static Map getAvailableFontFamilies() {
      // Not locked: two threads may both build the map, and either result is kept.
      if (families == null) {
         initializeFontFamilies();
      }
      return families;
   }

   public static void initializeFontFamilies() {
      // Sorted by key and read-only to callers.
      families = Collections.unmodifiableMap(new TreeMap(FontFactoryExt.getFontFaces()));
   }
}
