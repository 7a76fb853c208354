// Stand-in for the print service of another bundle (JPedal based): it keeps the font folders and
// files the document service registers and the substitution mode.
package coldfusion.osgi.services;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public class PrintService {
   private final Set<String> fontDirs = new TreeSet<>();
   private final Set<String> fontFiles = new TreeSet<>();
   private boolean fontSubstitution;
   private Object decoder;

   public void setFontSubstitutionMode() {
      fontSubstitution = true;
   }

   public void init(Object pdfDecoder) {
      decoder = pdfDecoder;
   }

   public synchronized void setFontDirs(String[] dirs) {
      for (String d : dirs) {
         if (new File(d).isDirectory()) {
            fontDirs.add(d);
         }
      }
   }

   public synchronized void addFontFile(String fileName, String parentDir) {
      fontFiles.add(parentDir == null ? fileName : new File(parentDir, fileName).getPath());
   }
}
