package coldfusion.document;

import java.awt.Font;

import macromedia.fonts.FontFace;

/**
 * A font face over an AWT font (null when the font could not be read).
 */
public class CFFontFace extends FontFace {
   private final Font font;

   /**
    * getFontFaceEntryFromLocation passes null here when the font cannot be read.
    */
   public CFFontFace(Font font) {
      this.font = font;
   }

   public Font getFont() {
      return font;
   }
}
