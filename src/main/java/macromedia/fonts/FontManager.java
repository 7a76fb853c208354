package macromedia.fonts;

import java.net.URL;
import java.util.Properties;

/**
 * Finds font faces by family and style, or from a font file.
 */
public abstract class FontManager {
   /**
    * Looks up an installed face by family name and style code.
    */
   public abstract FontFace getEntryFromSystem(String family, int style);

   /**
    * Reads the face from the font file at the URL instead of from installed fonts.
    */
   public abstract FontFace getEntryFromLocation(URL location, int style);

   public abstract void initialize(Properties properties);
}
