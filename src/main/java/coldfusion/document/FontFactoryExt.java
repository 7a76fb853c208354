package coldfusion.document;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.FontFactoryImp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the document code asks of iText's font registry beyond its public API: the registered
 * families and faces, read from {@link FontFactory#getFontImp()}.
 */
public final class FontFactoryExt {
   private FontFactoryExt() {
   }

   /**
    * Reads a private map of iText's shared FontFactoryImp by its field name. A field missing from
    * the iText build in use fails here as IllegalStateException, not as an empty result.
    */
   private static Map field(String name) {
      try {
         Field f = FontFactoryImp.class.getDeclaredField(name);
         f.setAccessible(true);
         return (Map) f.get(FontFactory.getFontImp());
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Lower-cased family name to the list of its face names. */
   public static Map getFontFaces() {
      Map copy = new HashMap();
      // The copy is taken under the registry's lock, and each face list is copied as well, so the
      // result can be changed without touching iText's own maps.
      synchronized (FontFactory.getFontImp()) {
         for (Object e : field("fontFamilies").entrySet()) {
            Map.Entry en = (Map.Entry) e;
            copy.put(en.getKey(), new ArrayList((List) en.getValue()));
         }
      }
      return copy;
   }

   /** Lower-cased face name to its font file (a TTC entry as "file.ttc,n"; built-in fonts to their own name). */
   public static Map getFontProperties() {
      synchronized (FontFactory.getFontImp()) {
         return new HashMap(field("trueTypeFonts"));
      }
   }

   /**
    * The file of the family's face that best fits the AWT style (bold, italic), or null when the
    * family is not registered.
    */
   public static String getFontPath(String family, int style) {
      List faces = family == null ? null : (List) getFontFaces().get(family.toLowerCase());
      if (faces == null || faces.isEmpty()) {
         return null;
      }
      boolean bold = (style & java.awt.Font.BOLD) != 0, italic = (style & java.awt.Font.ITALIC) != 0;
      String best = ((String) faces.get(0)).toLowerCase();
      // Starting at -1 lets the first face win the first comparison. For BOLD, "arial" scores
      // 0+2=2 and "arial bold" scores 2+2=4. A tie keeps the earlier face, and each 100 characters
      // of name costs 1.
      int bestScore = -1;
      for (Object o : faces) {
         String face = ((String) o).toLowerCase();
         boolean b = face.contains("bold"), i = face.contains("italic") || face.contains("oblique");
         int score = (b == bold ? 2 : 0) + (i == italic ? 2 : 0) - face.length() / 100;
         if (score > bestScore) {
            bestScore = score;
            best = face;
         }
      }
      // Null when the chosen face has no file entry.
      return (String) getFontProperties().get(best);
   }

   /** A font name is usable when it has text and no control or non-characters. */
   public static boolean isFontNameLegal(String name) {
      if (name == null || name.trim().isEmpty()) {
         return false;
      }
      // Checked one char at a time, so each half of a surrogate pair passes on its own.
      for (char c : name.toCharArray()) {
         if (Character.isISOControl(c) || c == '\uFFFF' || c == '\uFFFE') {
            return false;
         }
      }
      return true;
   }
}
