/*
 * Turns an HSLF slide show into one PNG file and one matching HTML page per slide. getPageContents
 * reads the deck once and draws every slide at twice its page size. It writes each image as
 * slide_N.png into the output folder and builds a small page that shows the image at the slide's
 * own size. The returned array carries the height, the width and the pages in slide order.
 */
package coldfusion.document;

import coldfusion.server.PresentationService;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;

/**
 * PowerPoint decks (.ppt, .pps) read with Apache POI: each slide is drawn to a PNG picture in
 * the output folder and given as an HTML page showing it at the slide's size.
 */
public class PoiPresentationService implements PresentationService {
   public String getBaseName(File deck) {
      // Strips only the last extension, so "deck.v2.ppt" gives "deck.v2"; a name with no dot is
      // kept as it is.
      return deck.getName().replaceAll("\\.[^.]*$", "");
   }

   public Object[] getPageContents(File deck, File outDir) {
      try (InputStream in = new FileInputStream(deck); HSLFSlideShow show = new HSLFSlideShow(in)) {
         Dimension size = show.getPageSize();
         List<HSLFSlide> slides = show.getSlides();
         String[] html = new String[slides.size()];
         for (int i = 0; i < html.length; i++) {
            // A double-size image with the drawing scaled by 2 gives finer pixels, so a 720x540
            // slide becomes a 1440x1080 PNG that the page shows at 720x540.
            BufferedImage img = new BufferedImage(size.width * 2, size.height * 2, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The whole image is filled with the graphics' current color before drawing, so areas
            // the slide leaves undrawn do not keep the image's initial black.
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.scale(2, 2);
            slides.get(i).draw(g);
            g.dispose();
            // File names are numbered from 1; writing replaces any file of the same name in the
            // folder.
            String name = "slide_" + (i + 1) + ".png";
            ImageIO.write(img, "png", new File(outDir, name));
            html[i] = "<html><body><img src=\"" + name + "\" width=\"" + size.width + "\" height=\"" + size.height
                  + "\" alt=\"" + slideTitle(slides.get(i)) + "\"></body></html>";
         }
         // Height comes before width in the returned array.
         return new Object[] {size.height, size.width, html};
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   /**
    * Escapes &, the double quote and <, so a title cannot end the alt attribute or open a tag; &
    * goes first so the other entities are not escaped twice. A missing title gives an empty alt.
    */
   private static String slideTitle(HSLFSlide slide) {
      String title = slide.getTitle();
      return title == null ? "" : title.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
   }
}
