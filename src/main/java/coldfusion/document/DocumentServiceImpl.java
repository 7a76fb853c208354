/*
 * Manages the document service's font registry and its saved settings. The constructor loads three
 * static Properties sets once per JVM and watches the config file. load() reads the user font,
 * local office, remote office and service-manager maps from that file, and store() writes them
 * back in the same fixed order. start() runs font discovery on a background thread. That thread
 * registers system, bundled and user fonts with both FontFactory and JPedalFontRegistry, builds
 * fontConfigMap, then sets initialized and wakes any waiters; the font query methods block in
 * waitForInitialization until then. Registered font files and directories are collected in
 * userFontDirs and systemFontDirs and handed to the PDF service's assembler, unless the
 * coldfusion.disableassemblerfonts system property is true.
 */
package coldfusion.document;

import coldfusion.log.CFLogs;
import coldfusion.osgi.services.PDFService;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.InvalidPathException;
import coldfusion.server.CFService;
import coldfusion.server.ConfigMap;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.document.DocumentTag;
import coldfusion.util.FastHashtable;
import coldfusion.util.Utils;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Implements the DocumentService interface.
 */
public class DocumentServiceImpl extends ServiceBase implements DocumentService {
    private static final String JETTY_READ_ERROR = "JETTY_READ_ERROR";
    private static final String JETYXML_PATHPART = File.separator + "jetty" + File.separator + "etc" + File.separator + "jetty.xml";

    /**
     * load this file on startup, and write to this file when user wants to
     * store setting changes.
     */
    private File config_file = null;

    /**
     * Image file that getWmimage and getWmimageFileWithChecksum return only when its checksum
     * equals a fixed expected value.
     */
    private File wmimagefile = null;

    /**
     * Font families discovered on the system, mapped to their font faces and
     * the details of each face.
     */
    private ConfigMap fontConfigMap = null;
    /**
     * User font management: holds only the font directories and file paths
     * the user specified.
     */
    private ConfigMap userFontConfigMap = null;

    /**
     * Local office settings; only the "path" key is read or written in this class.
     */
    private ConfigMap localOpenOfficeConfig = null;

    /**
     * Remote office settings, keyed "hostname" and "port".
     */
    private ConfigMap remoteOpenOfficeConfig = null;

    /**
     * Service-manager settings, stored at index 3 of the saved Vector; this class only creates,
     * loads and persists the map.
     */
    private ConfigMap pdfgServiceManagersConfig = null;
    
    /**
     * Static, so it is shared by every instance; it is loaded only while empty, so the first
     * constructor call that reads the file successfully fills it.
     */
    private static Properties awtfontmapper = new Properties();
    private static Properties awtfontmapperbak = new Properties();
    /**
     * Settings read from <root>/lib/jpedal.properties; only its "fontmaps" entry is used here.
     */
    private static Properties jpedalProperties = new Properties();
    /**
     * Font file paths (with any ",n" collection suffix removed) found by
     * TransferSettingToConfigMap; passed to the assembler as system fonts.
     */
    private static Set systemFontDirs = new HashSet();
    /**
     * User font files and directories; callAssemblerInitFonts removes entries that no longer exist
     * before passing the set on.
     */
    private static Set<String> userFontDirs = new HashSet<String>();
    /**
     * Set to true under this object's monitor at the end of initializeDocumentService;
     * waitForInitialization reads it.
     */
    private boolean initialized = false;
    protected static String oldSeed = "4259E88029503E9F";
    private String serverId;
    private String officeLocation = "";
    private String hostname = "";
    private String port = "";
    /**
     * Default of 300; this class only stores and returns the value.
     */
    private int expiryTime = 300; 
    private String seed;
 

    /**
     * Each static property set is loaded only while it is still empty, so later instances reuse
     * it. IO errors are swallowed and leave the set empty, so a later instance tries again.
     */
    public DocumentServiceImpl(File config_file, File wmimagefile, String _rootdir) {

        this.config_file = config_file;
        this.wmimagefile = wmimagefile;
/**
 * If defaultbasefont is present in cffont.properties, the system property
 * "ice.pilots.html4.baseFontFamily" is set to it.
 */
        File fontproperties = null;
        // fontproperties stays null when awtfontmapper was already loaded, which makes the
        // non-Windows backup branch below skip loading.
        try {
            if (awtfontmapper.isEmpty()) {
				fontproperties = getFontPropertiesFile(_rootdir, true);
				FileInputStream fis = new FileInputStream(fontproperties);
				awtfontmapper.load(fis);
				fis.close();

                String defaultbasefont = awtfontmapper.getProperty("defaultbasefont");
                if (defaultbasefont != null && defaultbasefont.length() > 0) {
                    System.setProperty("ice.pilots.html4.baseFontFamily", defaultbasefont);
                }

            }
        } catch (IOException ioe) {
        }

        try {
            if ((awtfontmapperbak.isEmpty())) {

				// backup font mapper: the JDK font.properties on Windows,
				// the locale-independent cffont.properties elsewhere
				if (SystemInfo.isWindows()) {
					File fontpropertiesbak = getFontPropertiesFile();
					FileInputStream fisbak = new FileInputStream(fontpropertiesbak);
					awtfontmapperbak.load(fisbak);
					fisbak.close();
				} else {
					File fontpropertiesbak = getFontPropertiesFile(_rootdir, false);
					// On non-Windows systems the backup is loaded only when the primary file was
					// picked in this call and its name differs from plain cffont.properties. With
					// language "fr" and an existing cffont.properties.fr, the backup gets
					// cffont.properties. If the primary fell back to cffont.properties, the backup
					// stays empty.
					if (fontproperties != null && !fontproperties.getName().equalsIgnoreCase(fontpropertiesbak.getName())) {
						FileInputStream fisbak = new FileInputStream(fontpropertiesbak);
						awtfontmapperbak.load(fisbak);
						fisbak.close();
					}
				}
            }

        } catch (IOException ioe) {
        }

        // load the JPedal config
        try {
            if (jpedalProperties.isEmpty()) {
                // Reads <root>/lib/jpedal.properties; a missing file throws and is ignored,
                // leaving jpedalProperties empty.
                String propertyfilepath = _rootdir + File.separator + "lib" + File.separator + "jpedal.properties";
                FileInputStream fis = new FileInputStream(propertyfilepath);
                jpedalProperties.load(fis);
                fis.close();
                String fontmaps = jpedalProperties.getProperty("fontmaps");
                if (fontmaps != null && fontmaps.length() > 0) {
                    System.setProperty("org.jpedal.fontmaps", fontmaps);
                }

            }
        } catch (IOException ioe) {
        }
        // Registers config_file with ServiceBase's file watching.
        setEnableWatch(true);
        setWatchFile(config_file);

    }

    /**
     * Starts up the document service, sets up a new thread to discover and
     * register all fonts on the system
     */
    public void start() throws ServiceException {
        super.start();
        // On Mac, JPedalFontRegistry.init runs on the calling thread before discovery starts; on
        // other systems it runs at the start of initializeDocumentService.
        if (SystemInfo.isMac()) {
            JPedalFontRegistry.init();
        }
        // Font discovery can be slow, so it runs on its own thread and start returns at once; font
        // queries wait for it through waitForInitialization.
        new Thread() {
            public void run() {
                initializeDocumentService();
            }
        }.start();

    }

    public void stop() throws ServiceException {
        super.stop();
        new Thread() {
            public void run() {
                // The office shutdown runs only on Windows (backslash separator), when os.arch
                // does not contain "64" and OpenOfficeUNOHelper reports the office available. It
                // runs on a new thread, so stop does not wait for it.
                if (File.separatorChar == '\\' && !System.getProperty("os.arch").contains("64") && OpenOfficeUNOHelper.isOOAvailable() == true) {
                    OpenOfficeUNOHelper.shutdownOffice();
                }
            }
        }.start();
    }

    /**
     * Order matters: directories are registered before TransferSettingToConfigMap, so
     * fontConfigMap covers the default and bundled fonts. User fonts are registered afterwards and
     * are not in fontConfigMap. The final synchronized block always runs, even after a failure, so
     * waiting threads are released.
     */
    private void initializeDocumentService() {
        try {
            try {
                if (!SystemInfo.isMac()) {
                    JPedalFontRegistry.init();
                }
                FontFactory.registerDirectories();
                JPedalFontRegistry.registerDirectories();
                // Bundled fonts are read from <root>/lib/fonts, or from <root>/lib/fonts/_macos on
                // Mac OS.
                String sCFFontDir = ServiceFactory.getRuntimeService().getRootDir() + File.separator + "lib" + File.separator 
                			+ "fonts";
                if ((System.getProperty("os.name")).startsWith("Mac OS")) {
        	        sCFFontDir = sCFFontDir.concat(File.separator + "_macos");
                }
	        	FontFactory.registerDirectory(sCFFontDir);
	        	JPedalFontRegistry.registerDirectory(sCFFontDir);
    	    	TransferSettingToConfigMap();
                registerUserFonts();
                // Boolean.getBoolean is true only when the system property equals "true" (case
                // ignored), so the assembler is updated unless that is set explicitly.
                if (!Boolean.getBoolean("coldfusion.disableassemblerfonts")) {
                	callAssemblerInitFonts();
                }   	    
	    	} catch (Throwable e) {
				CFLogs.SERVER_LOG.error(e);
			}
			
            // Listeners are attached only after startup registration, and the change flags are
            // cleared, so changes made during startup are not treated as pending edits.
            userFontConfigMap.setConfigMapListener(this);
            userFontConfigMap.setChanged(false);
            localOpenOfficeConfig.setConfigMapListener(this);
            localOpenOfficeConfig.setUnchanged();
            remoteOpenOfficeConfig.setConfigMapListener(this);
            remoteOpenOfficeConfig.setUnchanged();
        } catch (Throwable e) {
			CFLogs.SERVER_LOG.error(e);
		}
		synchronized(this) {
			initialized = true;
			// Wakes every thread blocked in waitForInitialization.
			notifyAll();
		}
    }

    /**
     * Builds the shared rb map lazily. Each font map gets seven formatters, in order: four
     * strings, one number and two booleans. The keys and types entries are empty.
     */
    public Map getResourceBundle() {
        if (rb == null) {
            rb = new HashMap();
            rb.put("neo_font.keys", "");
            rb.put("neo_font.types", "");
            rb.put("neo_font.formats",
                    "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");
            rb.put("neo_user_font.keys", "");
            rb.put("neo_user_font.types", "");
            rb.put("neo_user_font.formats",
                    "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter");
        }
        return rb;
    }

    /**
     * Loads all users settings from xml file, and load CF settings from values
     * coded in the class.
     */
    public void load() throws ServiceException {
        // fontConfigMap is rebuilt empty on every load and is not persisted;
        // TransferSettingToConfigMap fills it.
        fontConfigMap = new ConfigMap();
        fontConfigMap.init(this, "neo_font");

        try {
            try {
                // The current format is a Vector of ConfigMaps in the order user fonts, local
                // office, remote office, and optionally service managers (older files hold only
                // three). Any other object is the older format that holds just the user font map.
                Object configObject = deserialize(config_file);
                if (configObject instanceof java.util.Vector) {
                    Vector savedSettings = (Vector) configObject;
                    userFontConfigMap = (ConfigMap) savedSettings.get(0);
                    localOpenOfficeConfig = (ConfigMap) savedSettings.get(1);
                    remoteOpenOfficeConfig = (ConfigMap) savedSettings.get(2);
                    if (savedSettings.size() > 3) {
                        pdfgServiceManagersConfig = (ConfigMap) savedSettings.get(3);
                    }
                } else { //support backward compatibility
                    userFontConfigMap = (ConfigMap) configObject;
                }

                // Maps missing from the file are created empty, and the cached strings default to
                // "" rather than null.
                if (localOpenOfficeConfig != null) {
                    officeLocation = (String) localOpenOfficeConfig.get("path");
                    if (officeLocation == null) {
                        officeLocation = "";
                    }
                } else {
                    localOpenOfficeConfig = new ConfigMap();
                }

                if (remoteOpenOfficeConfig != null) {
                    hostname = (String) remoteOpenOfficeConfig.get("hostname");
                    port = (String) remoteOpenOfficeConfig.get("port");
                    // A missing hostname resets both hostname and port to "", even when a port is
                    // stored.
                    if (hostname == null) {
                        hostname = "";
                        port = "";
                    }
                } else {
                    remoteOpenOfficeConfig = new ConfigMap();
                }
                if (pdfgServiceManagersConfig == null) {
                    pdfgServiceManagersConfig = new ConfigMap();
                }
            } catch (Exception ex) {
                CFLogs.SERVER_LOG.applog("information", "DocumentService", "Recovering from a corrupt neo-document.xml file", ex);
                userFontConfigMap = new ConfigMap();
                remoteOpenOfficeConfig = new ConfigMap();
                localOpenOfficeConfig = new ConfigMap();
                pdfgServiceManagersConfig = new ConfigMap();
                CFLogs.SERVER_LOG.applog("information", "DocumentService", "Recovered from a corrupt neo-document.xml file");
            }
            // The names given to init match the key prefixes used in getResourceBundle for the two
            // font maps.
            userFontConfigMap.init(this, "neo_user_font");
            localOpenOfficeConfig.init(this, "openoffice_local_config");
            remoteOpenOfficeConfig.init(this, "openoffice_remote_config");
 
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ServiceException(ex);
        }
    }

    public String getOfficeLocation() {
        return officeLocation;
    }

    public String getOpenOfficeRemoteHost() {
        return hostname;
    }

    public String getOpenOfficeRemotePort() {
        return port;
    }

    /**
     * Every store overload ends in the four-argument form, with broadcast defaulting to true.
     */
    public void store() throws ServiceException {
        store(true);

    }

    public void store(boolean broadcast) throws ServiceException {
        store(null, null, null, broadcast);
    }

    public void store(Object key, Object value, Object oldValue) throws ServiceException {
        store(key, value, oldValue, true);
    }

    public void store(Object key, Object value, Object oldValue, boolean broadCast) throws ServiceException {
        super.store();

        // The Vector indexes must match the order load reads them in: 0 user fonts, 1 local
        // office, 2 remote office, 3 service managers.
        Vector<ConfigMap> settings = new Vector<ConfigMap>();

        settings.add(0, userFontConfigMap);
        settings.add(1, localOpenOfficeConfig);
        settings.add(2, remoteOpenOfficeConfig);
        settings.add(3, pdfgServiceManagersConfig);

        serialize(settings, config_file, broadCast, key, value, oldValue);
    }

    /**
     * Register the font file specified by fontFileName (the path must already be
     * absolute); only one font file is registered.
     */
    public boolean registerFontFile(String fontFileName) {
        // The result comes from _registerFontFile. JPedalFontRegistry.register runs again here
        // even when the file was already registered.
        boolean registered = _registerFontFile(fontFileName);
        JPedalFontRegistry.register(fontFileName);
        if (!Boolean.getBoolean("coldfusion.disableassemblerfonts")) {
        	callAssemblerInitFonts();
        }         
        return registered;
    }

    /**
     * There are three cases. If the path is already known to FontFactory and is already a user map
     * value, it returns false and nothing changes. If it is known but not a user font, it is only
     * added to the user map. If it is unknown, it is registered with both registries and added to
     * the user map, with the path as both key and value. On true, userFontDirs gets the path; for
     * example "C:\f\a.ttc,1" is added as "C:\f\a.ttc".
     */
    private boolean _registerFontFile(String fontFileName) {
        boolean register = true;
        if (isFontPathRegistered(fontFileName)) {
            if (userFontConfigMap.containsValue(fontFileName)) {
                register = false;
            } else {
                userFontConfigMap.put(fontFileName, fontFileName);
            }
        } else {
            FontFactory.register(fontFileName);
            JPedalFontRegistry.register(fontFileName);
            userFontConfigMap.put(fontFileName, fontFileName);
        }

        if (register) {
            // strip the TTC index ("file.ttc,0") to keep the file path
            int index = fontFileName.indexOf(",");
            if (index > 0) {
                userFontDirs.add(fontFileName.substring(0, index));
            } else {
                userFontDirs.add(fontFileName);
            }
        }
        return register;
    }
    
    /**
     * Rescans both registries' default directories; fontConfigMap is not rebuilt.
     */
    public void FontDiscovery() {
    	FontFactory.registerDirectories();
        JPedalFontRegistry.registerDirectories();
    }

    /**
     * Registers each .ttf, .afm and .ttc font file in the directory.
     */
    public boolean registerFontDirectory(String dir) {
        // Only direct children are scanned, not subdirectories, and the extension check ignores
        // case. It returns true only when at least one file was newly registered. A missing path
        // or a non-directory returns false at once. A directory whose files were all registered
        // already also returns false, but it is still added to userFontDirs.
        boolean retval = false;
        int num = 0;
        try {
            File file = new File(dir);
            if (!file.exists() || !file.isDirectory()) {
                return retval;
            }
            String files[] = file.list();
            if (files == null) {
                return retval;
            }

            // The listener is detached so each put during the loop does not fire mapModified; it
            // is reattached and a single change is marked afterwards.
            userFontConfigMap.setConfigMapListener(null);

            for (int k = 0; k < files.length; ++k) {
                try {
                    file = new File(dir, files[k]);
                    String name = file.getPath().toLowerCase();
                    if ((name.endsWith(".ttf") || name.endsWith(".afm") || name.endsWith(".ttc"))
                        && _registerFontFile(file.getPath())) {
                        ++num;
                    }
                } catch (RuntimeException re) {
                    CFLogs.SERVER_LOG.applog("information", "DocumentService", "", re);
                } catch (Exception e) {
                }
            }
 
            userFontConfigMap.setConfigMapListener(this);
            userFontConfigMap.setChanged();

            userFontDirs.add(dir);    
            JPedalFontRegistry.registerDirectory(dir);
            if (!Boolean.getBoolean("coldfusion.disableassemblerfonts")) {
            	callAssemblerInitFonts();
            }   	    
        } catch (Exception e) {
        }
        if (num > 0) {
            retval = true;
        }

        return retval;
    }

    /**
     * Returns the font families usable in browsers.
     */
    public Map getAvailableFontFamiles() {
    	// Blocks until background font discovery has finished.
    	waitForInitialization();
        return coldfusion.document.font.BrowserFontProvider.getAvailableFontFamilies();
    }

    /**
     * Returns null when no PDF service exists. Under a security manager the call runs inside
     * doPrivileged, so this class's permissions apply rather than those of its callers.
     */
    private Object _getAssemblerFontSet() {
        PDFService pdfService = ServiceFactory.getPDFService();
        if (pdfService != null) {
            if (System.getSecurityManager() == null) {
                return pdfService.getAssemblerFontSet();
            } else {
                return AccessController.doPrivileged(new PrivilegedAction<Object>() {
                    public Object run() {
                        return pdfService.getAssemblerFontSet();
                    }
                });
            }
        } else {
            return null;
        }
    }

    public Object getAssemblerFontSet() {
    	waitForInitialization();
        return _getAssemblerFontSet();
    }
    
    // Block until initialization is complete.
    private void waitForInitialization() {
    	if (initialized) {
    		return;
    	}
    	synchronized(this) {
    		if (initialized) {
    			return;
    		}
    		try {
    			wait();
    		} catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    		}
    		return; 
    	}	
    }

    /**
     * Transfer font information from FontFactory into fontConfigMap.
     */
    private Map TransferSettingToConfigMap() {
        // Builds family → face → details, where details holds fonttype, location, description and
        // psname. The path lookup uses the raw face name lowercased, not the cleaned name. A path
        // equal to the face name (case ignored) marks a built-in font. Otherwise the type comes
        // from the text after the last '.', tested with startsWith, because collection paths carry
        // an index: "C:\Fonts\x.ttc,0" gives ".ttc,0", which is typed truetype-collection, and
        // "C:\Fonts\x.ttc" goes into systemFontDirs.
        fontConfigMap.clear();
        /*
         * FontMap: font family name as key, list of its font faces as value.
         * FontProp: lower-cased font face as key, font file path (or comma
         * formatted ttc name) as value.
         */
        Map FontMap = FontFactoryExt.getFontFaces();
        Map FontProp = FontFactoryExt.getFontProperties();
        String fontfamilyname;
        Iterator it = FontMap.keySet().iterator();

        while (it.hasNext()) {
            fontfamilyname = (String) it.next();
            List list = (List) FontMap.get(fontfamilyname);
            Iterator is = list.iterator();
            Map FontFaceMap = new FastHashtable();
            while (is.hasNext()) {
                String fontface = (String) is.next();

                /*
                 * Strip the non-characters U+FFFF and U+FFFE from the font
                 * face name.
                 */
                StringBuffer fontfaceBuffer = new StringBuffer();
                for (int i = 0; i < fontface.length(); i++) {
                    char c = fontface.charAt(i);
                    if (c != 65535 && c != 65534) {
                        fontfaceBuffer.append(c);
                    }
                }
                String fontFaceName = fontfaceBuffer.toString();
                Map FontFaceDetail = new FastHashtable();
                FontFaceMap.put(fontFaceName, FontFaceDetail);

                String fontPath = (String) FontProp.get(fontface.toLowerCase());

                if (fontPath.equalsIgnoreCase(fontface)) {
                    // built-in adobe fonts
                    FontFaceDetail.put("fonttype", "adobe-built-in");
                } else {
                    String fontExtension = fontPath.substring(fontPath.lastIndexOf('.')).toLowerCase();
                    if (fontExtension.startsWith(".otf")) {
                        FontFaceDetail.put("fonttype", "opentype");
                    } else if (fontExtension.startsWith(".ttf")) {
                        FontFaceDetail.put("fonttype", "truetype");
                    } else if (fontExtension.startsWith(".ttc")) {
                        FontFaceDetail.put("fonttype", "truetype-collection");
                    } else if (fontExtension.startsWith(".afm")) {
                        FontFaceDetail.put("fonttype", "adobe-type-manager");
                    } else if (fontExtension.startsWith(".pfm")) {
                        FontFaceDetail.put("fonttype", "adobe-type-manager");
                    } else {
                        FontFaceDetail.put("fonttype", "unknown");
                    }

                    // strip the TTC index ("file.ttc,0") to keep the file path
                    int index = fontPath.indexOf(",");
                    if (index > 0) {
                        systemFontDirs.add(fontPath.substring(0, index));
                    } else {
                        systemFontDirs.add(fontPath);
                    }

                }

                FontFaceDetail.put("location", fontPath);
                FontFaceDetail.put("description", fontFaceName);

                // add PostScript name here...
                String psName;
                // psname is the first element returned by BaseFont.getAllFontNames; any failure,
                // including for built-in names, stores "".
                try {
                    Object[] allNames = BaseFont.getAllFontNames(fontPath, "Cp1252", null);
                    psName = (String) allNames[0];
                } catch (Exception e) {
                    psName = "";
                }
                FontFaceDetail.put("psname", psName);

            }

            // same cleanup for the font family name
            StringBuffer fontFamilyBuffer = new StringBuffer();
            for (int i = 0; i < fontfamilyname.length(); i++) {
                char c = fontfamilyname.charAt(i);
                if (c != 65535 && c != 65534) {
                    fontFamilyBuffer.append(c);
                }
            }
            fontfamilyname = fontFamilyBuffer.toString();
            fontConfigMap.put(fontfamilyname, FontFaceMap);

        }
        return fontConfigMap;
    }

    /**
     * Returns the same FontFactoryExt map as getAvailableFontsForJDK.
     */
    public Map getAvailableFontsForPDF() {
    	waitForInitialization();
        return FontFactoryExt.getFontProperties();
    }

    public Map getAvailableFontsForJDK() {
    	waitForInitialization();
        return FontFactoryExt.getFontProperties();
    }

    public Map getConfigMap() {
        return fontConfigMap;
    }

    /**
     * Returns the live map, so callers' changes affect what store writes.
     */
    public Map getUserConfigMap() {
        return userFontConfigMap;
    }

    /**
     * Registers the fonts and font directories listed in neo_user_fonts in
     * neo-document.xml.
     */
    private void registerUserFonts() {
        Enumeration keysEnum = userFontConfigMap.keys();
        Object key;
        while (keysEnum.hasMoreElements()) {
            key = keysEnum.nextElement();
            String path = (String) userFontConfigMap.get(key);
            File file = new File(path);
            try {
                if (file.isDirectory()) {
                    FontFactory.registerDirectory(path);
                    JPedalFontRegistry.registerDirectory(path);
                    userFontDirs.add(path);
                } else {
                    FontFactory.register(path);
                    JPedalFontRegistry.register(path);
                    // strip the TTC index ("file.ttc,0") to keep the file path
                    int index = path.indexOf(",");
                    if (index > 0) {
                        userFontDirs.add(path.substring(0, index));
                    } else {
                        userFontDirs.add(path);
                    }
                }
            } catch (RuntimeException e) {
                CFLogs.SERVER_LOG.applog("information", "DocumentService", "", e);
                userFontConfigMap.remove(key);
            }
        }
    }

    /**
     * Find out whether a path is registered, only as user fonts.
     *
     * @param path
     *            - path to check.
     * @return whether is registered.
     * @exception InvalidPathException
     *                - invalid path format.
     */
    public boolean isFontPathRegisteredAsUserFont(String path) {
    	waitForInitialization();
        boolean retval = false;
        try {
            File inputfile = new File(path);
            path = inputfile.getCanonicalPath();

            String fontpath;
            File fileToCompare;
            Enumeration fontenum = userFontConfigMap.elements();
            while (fontenum.hasMoreElements()) {
                fontpath = (String) fontenum.nextElement();

                // skip registered fonts or folders that no longer exist
                fileToCompare = new File(fontpath);
                if (!fileToCompare.exists()) {
                    continue;
                }

                try {
                    String canonPath = fileToCompare.getCanonicalPath();
                    if (path.equals(canonPath)) {
                        retval = true;
                        break;
                    } else {
                        continue;
                    }
                } catch (IOException e) {
                    continue;
                }
            }
        } catch (IOException ioe) {
            throw new InvalidPathException("isFontPathRegisteredAsUserFont", path);

        }

        return retval;
    }

    /**
     * Find out whether a path is registered, as user fonts or as fonts shipped
     * with ColdFusion.
     *
     * @param path
     *            - path to check.
     * @return whether is registered.
     */
    public boolean isFontPathRegistered(String path) {
    	waitForInitialization();
        boolean retval = false;

        Iterator it;
        Map map = FontFactoryExt.getFontProperties();

        it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String fontPath = (String) entry.getValue();
            int index = fontPath.indexOf(",");
            if (index > 0) {
                fontPath = fontPath.substring(0, index);
            }
            if (path.equalsIgnoreCase(fontPath)) {
                retval = true;
                break;
            }
        }

        /**
         * if not matched yet, the long comparison (getCanonicalPath) will be
         * involved. getCanonicalPath is expensive for file comparison.
         */
        try {

            if (!retval) {
                File inputfile = new File(path);
                path = inputfile.getCanonicalPath();

                it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String fontPath = (String) entry.getValue();

                    int index = fontPath.indexOf(",");
                    if (index > 0) {
                        fontPath = fontPath.substring(0, index);
                    }
                    File fileToCompare = new File(fontPath);

                    // only existing files are compared by canonical path
                    if (fileToCompare.exists() && path.equals(fileToCompare.getCanonicalPath())) {
                        retval = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {

            throw new ExceptionConverter(e);

        }
        return retval;
    }

    /**
     * Returns family → face → details, the same shape as a fontConfigMap entry. A ".ttf" file or
     * "x.ttc,n" gives one face. A plain ".ttc" recurses once per face index with ",i" appended.
     * ".afm" is read through BaseFont.createFont. Any other extension returns an empty map. A
     * DocumentException is rethrown unchecked; an IOException is only logged, and whatever was
     * collected so far is returned.
     */
    public Map getFontInfoFromFile(String path) {

        FastHashtable FontFamilyMap = new FastHashtable();

        try {
            // The ".ttc," test must come before the plain ".ttc" branch so an indexed collection
            // path is read as a single face.
            if (path.toLowerCase().endsWith(".ttf") || path.toLowerCase().indexOf(".ttc,") > 0) {
                Object[] allNames = BaseFont.getAllFontNames(path, "Cp1252", null);
                /*
                 * allNames: object[0] - postscript name, object[1] - family
                 * names, object[2] - full names
                 */

                String fullName = null;
                String familyName = null;

                /*
                 * Take the name with platform encoding id "0" if legal,
                 * otherwise the one with language id 1033 (English).
                 */
                String[][] names;
                // The full name is taken from the first row whose third column is "0", else from a
                // row with "1033". When neither gives a legal name, both full and family name
                // become the placeholder and the family lookup is skipped.
                names = (String[][]) allNames[2];
                for (int i = 0; i < names.length; ++i) {
                    if ("0".equals(names[i][2])) {
                        fullName = names[i][3];
                        break;
                    }

                }

                if (!FontFactoryExt.isFontNameLegal(fullName)) {
                    for (int i = 0; i < names.length; ++i) {
                        if ("1033".equals(names[i][2])) {
                            fullName = names[i][3];
                            break;
                        }
                    }
                }

                if (FontFactoryExt.isFontNameLegal(fullName)) {
                    names = (String[][]) allNames[1];
                    for (int i = 0; i < names.length; ++i) {
                        if ("0".equals(names[i][2])) {
                            familyName = names[i][3];
                            break;
                        }
                    }

                    if (!FontFactoryExt.isFontNameLegal(familyName)) {
                        for (int i = 0; i < names.length; ++i) {
                            if ("1033".equals(names[i][2])) {
                                familyName = names[i][3];
                                break;
                            }
                        }
                    }

                    if (!FontFactoryExt.isFontNameLegal(familyName)) {
                        familyName = "Information not available";
                    }

                } else {
                    fullName = "Information not available";
                    familyName = "Information not available";
                }

                FastHashtable fontFaceMap = new FastHashtable();

                FastHashtable fontDetailMap = new FastHashtable();
                fontDetailMap.put("description", fullName);
                // Upper-case "TRUETYPE" here, unlike the lower-case fonttype values in
                // fontConfigMap.
                fontDetailMap.put("fonttype", "TRUETYPE");
                fontDetailMap.put("location", path);
                fontDetailMap.put("psname", allNames[0]);
                fontFaceMap.put(fullName, fontDetailMap);

                FontFamilyMap.put(familyName, fontFaceMap);

                return FontFamilyMap;
            }

            else if (path.toLowerCase().endsWith(".ttc")) {
                String[] names = BaseFont.enumerateTTCNames(path);
                for (int i = 0; i < names.length; i++) {
                    Map m = getFontInfoFromFile(path + "," + i);
                    FontFamilyMap.putAll(m);
                }
            }

            else if (path.toLowerCase().endsWith(".afm")) {
                BaseFont bf = BaseFont.createFont(path, // keyname
                        "Cp1252", // encoding
                        false); // embedded

                FastHashtable fontFaceMap = new FastHashtable();
                FastHashtable fontDetailMap = new FastHashtable();
                fontDetailMap.put("description", bf.getFullFontName()[0][3]);
                fontDetailMap.put("fonttype", "adobe-built-in");
                // For AFM fonts, location holds the full font name, not the file path.
                fontDetailMap.put("location", bf.getFullFontName()[0][3]);
                fontDetailMap.put("psname", bf.getPostscriptFontName());
                fontFaceMap.put(bf.getFullFontName()[0][3], fontDetailMap);

                FontFamilyMap.put(bf.getFamilyFontName()[0][3], fontFaceMap);
            }
        } catch (DocumentException de) {
            CFLogs.SERVER_LOG.applog("information", "DocumentService", "", de);
            throw new ExceptionConverter(de);
        } catch (IOException ioe) {
            CFLogs.SERVER_LOG.applog("information", "DocumentService", "", ioe);
        }

        return FontFamilyMap;
    }
    
    public void waitForFontInitialization() {
    	waitForInitialization();
    }

    /**
     * Always returns false.
     */
    public boolean isCommonFont(String fontname) {
        return false;
    }

    public Properties getAwtFontMapper() {
        return awtfontmapper;
    }

    public Properties getAwtFontMapperBak() {

        return awtfontmapperbak;
    }

    public File getWmimagefile() {
        return this.wmimagefile;
    }

    /**
     * Returns the file only when it exists as a regular file and Utils.getFileCheckSum equals the
     * fixed constant; otherwise it returns null.
     */
    public File getWmimageFileWithChecksum() {
        if (this.wmimagefile == null || !this.wmimagefile.isFile()) {
            return null;
        }
        long checksum = Utils.getFileCheckSum(this.wmimagefile);
        if (checksum != 1800847989l) {
            return null;
        } else {
            return this.wmimagefile;
        }
    }

    /**
     * Applies the same existence and checksum test as getWmimageFileWithChecksum, then builds an
     * Image through the default Toolkit. It returns null on a mismatch or a malformed URL.
     */
    public Image getWmimage() {
        if (this.wmimagefile != null && this.wmimagefile.isFile()) {
            long checksum = Utils.getFileCheckSum(this.wmimagefile);
            if (checksum != 1800847989l) {
                return null;
            } else {
                try {
                    Image image = Toolkit.getDefaultToolkit().createImage(this.wmimagefile.toURL());
                    return image;
                } catch (MalformedURLException mue) {

                }

            }
        }
        return null;
    }

    /*
     * Get the awtfontmapper file.
     */
    private File getFontPropertiesFile(String _rootdir, boolean bUseLocale) {
        String lang = Locale.getDefault().getLanguage();
        // <root>/lib/cffont.properties.<lang>
        String propertyfilepath = _rootdir + File.separator + "lib" + File.separator + "cffont.properties";

        String filename = propertyfilepath + '.' + lang;
        File fontproperties;
        {
            if (bUseLocale) {
                fontproperties = new File(filename);
                if (!fontproperties.exists()) {
                    fontproperties = new File(propertyfilepath);
                }
            } else {
                fontproperties = new File(propertyfilepath);
            }
            return fontproperties;
        }
    }

    private File getFontPropertiesFile() {
        String lang = Locale.getDefault().getLanguage();

        String country = Locale.getDefault().getCountry();

        // An InputStreamReader made without a charset reports the platform default encoding's
        // historical name, such as "Cp1252".
        String defaultEncoding = new InputStreamReader(new ByteArrayInputStream(new byte[0])).getEncoding();

        String OS = System.getProperty("os.name");
        String version = System.getProperty("os.version");

        String javahome = System.getProperty("java.home");
        String propertyfilepath = javahome + File.separator + "lib" + File.separator + "font.properties";
        File fontproperties = null;

        // candidate suffixes, most specific first
        String[] pattern1 = new String[] { lang + '_' + country + '_' + defaultEncoding, lang + '_' + country,
                lang + '_' + defaultEncoding, lang, defaultEncoding, "" };
        // Every locale suffix is tried with OS+version, OS and version, and then alone. For lang
        // "en", country "US", encoding "Cp1252", the first candidate is
        // font.properties.en_US_Cp1252.<os><version> and the last before the fallback is
        // font.properties.Cp1252. The plain font.properties is returned without checking that it
        // exists.
        String[] pattern2 = new String[] { OS + version, OS, version, "" };
        boolean bFound = false;
        for (int i = 0; i < pattern1.length; ++i) {
            if (pattern1[i].equals("")) {
                fontproperties = new File(propertyfilepath);
                break;
            }

            for (int j = 0; j < pattern2.length; ++j) {
                if (!pattern2[j].equals("")) {
                    String filename = propertyfilepath + '.' + pattern1[i] + '.' + pattern2[j];
                    fontproperties = new File(filename);
                    if (fontproperties.exists()) {
                        bFound = true;
                        break;
                    }
                } else {
                    String filename = propertyfilepath + '.' + pattern1[i];
                    fontproperties = new File(filename);
                    if (fontproperties.exists()) {
                        bFound = true;
                        break;
                    }
                }
            }
            if (bFound) {
                break;
            }
        }
        return fontproperties;
    }
    
    /**
     * officeLocation keeps the path as given, while the config map stores the canonical path (or
     * the raw path if canonicalization fails). Neither change is written to disk here.
     */
    public void setOfficeLocation(String path) {
        officeLocation = path;

        try {
            path = new File(path).getCanonicalPath();
        } catch (IOException e1) {
            CFLogs.SERVER_LOG.error(e1);
        }

        localOpenOfficeConfig.put("path", path);

        // On non-Windows systems the office path is appended to
        // java.nixlibrary.path in jvm.config.
		if (!SystemInfo.isWindows()) {
			String serverRoot = CFService.getRoot();	
			String jvmConfigPathS =  serverRoot   + "/bin/jvm.config";
			final Path jvmConfigPath = Paths.get(jvmConfigPathS);
			if (new File(jvmConfigPathS).exists())
			{
				Charset charset = StandardCharsets.UTF_8;
					String jvmConfigContent;
					try
					{
						jvmConfigContent = new String(Files.readAllBytes(jvmConfigPath), charset);
						
						String newnixLibPath;
						Properties properties = new Properties();
						try (FileReader reader = new FileReader(jvmConfigPathS)) {
							properties.load(reader);
						}
						
						// The value is read with Properties and then swapped in the raw file text.
						// For example, an old value "/opt/lib" and path "/opt/office" become
						// "java.nixlibrary.path=/opt/lib:/opt/office" on Unix. The file is
						// rewritten even when the path was already present, and any error is only
						// logged.
						String nixlibraryPath = (String) properties.get("java.nixlibrary.path");
						if (!nixlibraryPath.contains(path))
						{
							newnixLibPath = "java.nixlibrary.path=" + nixlibraryPath
									+ File.pathSeparatorChar + path;
							jvmConfigContent = jvmConfigContent.replace("java.nixlibrary.path=" + nixlibraryPath, newnixLibPath);		
						} 
						Files.write(jvmConfigPath, jvmConfigContent.getBytes(charset));
					} 	catch (Throwable e)
					{
						CFLogs.SERVER_LOG.error(e);
					}
			}
		}    
    }

    /**
     * Updates the cached fields and the remote config map; nothing is persisted until store is
     * called.
     */
    public void setOpenOfficeRemoteConfig(String hostname, String port) {
        this.hostname = hostname;
        this.port = port;
        remoteOpenOfficeConfig.put("hostname", hostname);
        remoteOpenOfficeConfig.put("port", port);
    }

    public int getPresentationExpiryTime() {
        return expiryTime;
    }

    public void setPresentationExpiryTime(int expiryTime) {
        this.expiryTime = expiryTime;
    }

    /**
     * On modify of Config Map Font's Fonts Map must be initialized
     */
    public void mapModified(ConfigMap map, Object key, Object value) {
        // Runs the base handling first, then rebuilds the browser font families so
        // getAvailableFontFamiles reflects the change.
        super.mapModified(map, key, value);
        coldfusion.document.font.BrowserFontProvider.initializeFontFamilies();
    }

    /**
     * On modify of Config Map Font's Fonts Map must be initialized
     */
    public void mapModified(ConfigMap map, Object key) {
        super.mapModified(map, key);
        coldfusion.document.font.BrowserFontProvider.initializeFontFamilies();
    }

    /**
     * On modify of Config Map Font's Fonts Map must be initialized
     */
    public void mapModified() {
        super.mapModified();
        coldfusion.document.font.BrowserFontProvider.initializeFontFamilies();
    }

    /**
     * On modify of Config Map Font's Fonts Map must be initialized
     */
    public void mapModified(boolean broadcast) {
        super.mapModified(broadcast);
        coldfusion.document.font.BrowserFontProvider.initializeFontFamilies();
    }

    /**
     * Drops userFontDirs entries whose path no longer exists; systemFontDirs is not pruned. Both
     * sets are copied into new lists before they are handed to the PDF service. Nothing is sent
     * when no PDF service is available.
     */
    private void callAssemblerInitFonts() {
		Iterator<String> iter = userFontDirs.iterator();
		while (iter.hasNext()) {
			String path = iter.next();
			File file = new File(path);
			if (!file.exists()) {
				iter.remove();
			}
		}

        PDFService pdfService = ServiceFactory.getPDFService();
        if (pdfService != null) {
		    pdfService.initFonts(new LinkedList<String>(userFontDirs), null, new LinkedList<String>(systemFontDirs));
		}
    }

    public static class LocalServiceManagerException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		/**
		 * Defaults to "remove" when built with the no-argument constructor.
		 */
		public String action = "remove";

        public LocalServiceManagerException() {

        }

        public LocalServiceManagerException(String action) {
            this.action = action;
        }

    }

    public static class NoSuchServiceManagerException extends ApplicationException {
		private static final long serialVersionUID = 1L;
        /**
         * Defaults to "" when no name is given.
         */
        public String name = "";

        public NoSuchServiceManagerException() {
        }

        public NoSuchServiceManagerException(String name) {
            this.name = name;
        }

    }

    public static class InvalidLocalServiceManagerAddressException extends ApplicationException {
		private static final long serialVersionUID = 1L;
        public String hostname;

        public InvalidLocalServiceManagerAddressException(String hostname) {
            this.hostname = hostname;
        }
    }

    public static class LicenseRestrictionServiceManagerException extends ApplicationException {
		private static final long serialVersionUID = 1L;
    }

    public static class ServiceManagerExistsException extends ApplicationException {
		private static final long serialVersionUID = 1L;
        /**
         * No constructor here sets host, so it stays "" unless assigned directly.
         */
        public String host = "";
    }
    
    /**
     * instanceof is false for null, so null returns false.
     */
    public boolean isInstanceOfDocumentTag(Object obj) {
        if(obj instanceof DocumentTag){
            return true;
        }else {
            return false;
        }
    }
    
    public boolean isInstanceOfDocumentService(Object obj){
        if (obj != null && (obj instanceof DocumentService))
        {
            return true;
        }
        return false;
    }

}
