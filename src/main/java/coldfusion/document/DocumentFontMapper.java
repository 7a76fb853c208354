package coldfusion.document;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;

import java.awt.Font;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the renderer's AWT fonts to PDF fonts: a family named in the service's font mapper
 * ({@code cffont.properties}, then its backup) or registered with iText is taken from its font
 * file; the Java logical fonts stay the PDF standard fonts. Mode 0 embeds the font files, 1 does
 * not, 2 (selective) embeds all but the standard fonts. iText always embeds an Identity-H font, so
 * a font left out is written in the WinAnsi encoding.
 */
public class DocumentFontMapper extends DefaultFontMapper {
   private static final Map<String, BaseFont> FONTS = new ConcurrentHashMap<>();
   private final int mode;
   private final Properties awtMapper, backupMapper;

   public DocumentFontMapper(int mode, Properties awtMapper, Properties backupMapper) {
      this.mode = mode;
      this.awtMapper = awtMapper != null ? awtMapper : new Properties();
      this.backupMapper = backupMapper != null ? backupMapper : new Properties();
   }

   public BaseFont awtToPdf(Font font) {
      String family = font.getFamily();
      // The font mapper is tried first, then its backup, and the family name itself is the last
      // resort.
      String mapped = awtMapper.getProperty(family, backupMapper.getProperty(family, family));
      String path = FontFactoryExt.getFontPath(mapped, font.getStyle());
      // Only whole paths ending in .ttf, .otf or .ttc with a font index such as "x.ttc,1" are
      // loaded; anything else uses the default mapping.
      if (path == null || !path.matches("(?i).*\\.(ttf|ttc,\\d+|otf)")) {
         return super.awtToPdf(font);
      }
      boolean embed = mode != 1;
      // Cached by path and embed flag across all instances; modes 0 and 2 both embed here, and a
      // failed load caches the fallback font.
      return FONTS.computeIfAbsent(path + embed, k -> {
         try {
            return BaseFont.createFont(path, embed ? BaseFont.IDENTITY_H : BaseFont.WINANSI, embed);
         } catch (Exception e) {
            return super.awtToPdf(font);
         }
      });
   }
}
