/*
 * Configures PDF rendering through system properties and hands font setup to the print service.
 * init() applies its settings only once, guarded by a static flag. init(Object) blocks until the
 * document service finishes font initialization, then passes the decoder on. The registration
 * methods give font directories or single font files to the print service and do nothing when none
 * is available.
 */
package coldfusion.document;

import coldfusion.osgi.services.PrintService;
import coldfusion.server.ServiceFactory;

import java.io.File;

public class JPedalFontRegistry 
{
	static boolean initialized = false;
	public static void init()
	{
		if(!initialized)
		{
			// Boolean.getBoolean reads the coldfusion.disablejsafe system property, so the
			// provider is set unless that property equals "true".
			if(!Boolean.getBoolean("coldfusion.disablejsafe")) 
			{
				System.setProperty("org.jpedal.securityprovider","com.rsa.jsafe.provider.JsafeJCE");
			}

			// Always use JAI.
			System.setProperty("org.jpedal.jai", "true");
			
			System.setProperty("org.jpedal.flattenForm", "true");
			
			PrintService printService = ServiceFactory.getPrintService();
			if (printService != null) {
				printService.setFontSubstitutionMode();
			}
				
			initialized = true;
		}
	}

	public static void init(Object decode_pdf){
		
		// Wait until font initialization has finished.
		ServiceFactory.getDocumentService().waitForFontInitialization();
		
		PrintService printService = ServiceFactory.getPrintService();
		if (printService != null) {
			printService.init(decode_pdf);
		}
	}
	
	public static void registerDirectories()
	{
		
		// Common font directories
		String[] fontDirs = new String[]{
				"c:/windows/fonts",
				"c:/winnt/fonts",
				"d:/windows/fonts",
				"d:/winnt/fonts",
				"/usr/X/lib/X11/fonts/TrueType",
				"/usr/openwin/lib/X11/fonts/TrueType",
				"/usr/share/fonts/default/TrueType",
				"/usr/X11R6/lib/X11/fonts/ttf",
				"/usr/X11R6/lib/X11/fonts/truetype",
				"/usr/X11R6/lib/X11/fonts/TrueType",
				"/usr/X11R6/lib/X11/fonts/TTF",
				"/Users/demoacct/Library/Fonts",
				"/System/Library/Fonts",
				"/Library/Fonts",
				"/Users/" + System.getProperty("user.name", "root") + "/Library/Fonts",
				System.getProperty("java.home") + "/lib/fonts"
		};
		
		// The whole list is passed unchanged, with no check that each directory exists on this
		// host; the per-user folder falls back to root when user.name is unset.
		PrintService printService = ServiceFactory.getPrintService();
		if (printService != null) {
			printService.setFontDirs(fontDirs);
		}
	}
	
	public static void registerDirectory(String dir) {
		PrintService printService = ServiceFactory.getPrintService();
		if (printService != null) {
			printService.setFontDirs(new String[]{dir});
		}
	}
	
	public static void register(String filePath) {
		File f = new File(filePath);
		PrintService printService = ServiceFactory.getPrintService();
		if (printService != null) {
			// Fonts are registered by file name plus parent directory; a bare file name has no
			// parent, so null is passed as the directory.
			printService.addFontFile(f.getName(), f.getParent());
		}
	}
	

}
