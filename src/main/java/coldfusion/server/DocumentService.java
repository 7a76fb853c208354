/*
 * Declares what the rest of the server asks of the document service: a load and store pair for its
 * settings, font registration and lookup, the local and remote office settings, the watermark
 * image and the presentation expiry. CFService finds an implementation through
 * ServiceFactory.getDocumentService. During boot it starts the service and waits on
 * waitForFontInitialization, and it calls store before the framework stops.
 */
package coldfusion.server;

import java.awt.Image;
import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * The document service (registered by the document bundle under this interface's name): fonts,
 * the office settings, the watermark and the presentation settings.
 */
public interface DocumentService extends Service {
   /**
    * Output format codes; as interface fields they are implicitly public, static and final.
    */
   Integer UNKNOWN_FORMAT = 0;
   Integer PDF_FORMAT = 1;
   Integer FLASHPAPER_FORMAT = 2;

   void load() throws ServiceException;

   void store() throws ServiceException;

   boolean registerFontFile(String fontFileName);

   boolean registerFontDirectory(String dir);

   void FontDiscovery();

   boolean isFontPathRegistered(String path);

   boolean isFontPathRegisteredAsUserFont(String path);

   Map getFontInfoFromFile(String path);

   Map getAvailableFontFamiles();

   Map getAvailableFontsForPDF();

   Map getAvailableFontsForJDK();

   Map getConfigMap();

   Map getUserConfigMap();

   Object getAssemblerFontSet();

   void waitForFontInitialization();

   boolean isCommonFont(String fontname);

   Properties getAwtFontMapper();

   Properties getAwtFontMapperBak();

   Map getResourceBundle();

   File getWmimagefile();

   File getWmimageFileWithChecksum();

   Image getWmimage();

   void setOfficeLocation(String path);

   String getOfficeLocation();

   void setOpenOfficeRemoteConfig(String hostname, String port);

   String getOpenOfficeRemoteHost();

   String getOpenOfficeRemotePort();

   int getPresentationExpiryTime();

   void setPresentationExpiryTime(int expiryTime);

   boolean isInstanceOfDocumentTag(Object obj);

   boolean isInstanceOfDocumentService(Object obj);
}
