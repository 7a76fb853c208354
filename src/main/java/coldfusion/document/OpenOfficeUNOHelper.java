/*
 * Collects export options for one source file and converts it to PDF or HTML with
 * `OpenOfficeExport`, using either a configured remote office host or a local office installation.
 * Each option setter appends a Name/Value map to `props`, and `doExport` hands that list over
 * unchanged. `doExport`, the remote availability probe and `shutdownOffice` follow the same order:
 * extend `java.class.path`, call `doSetup` to set the UNO path and build the UNO custom class
 * loader, do the work, then restore the saved class path in `finally`. The nested exceptions carry
 * a slide number, or a source name and message, to callers.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceFactory;

import com.sun.star.lib.loader.Loader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class OpenOfficeUNOHelper {

	private String srcFile;
	private String destination;
	/**
	 * PDF is the default. `setIsPDF` and `setIsHtml` each clear the other flag, so
	 * `setIsPDF(false)` leaves both false, and `doExport` then converts nothing.
	 */
	private boolean isPDF = true;
	private boolean isHtml = false;
	/**
	 * Each entry is a map with a "Name" and a "Value" key, kept in call order. Calling a setter
	 * twice adds a second entry with the same name rather than replacing the first.
	 */
	private ArrayList<HashMap> props;
	/**
	 * Stays null until `setPageRange` is called. It is passed only to the HTML export.
	 */
	private ArrayList<Integer> slides;
	/**
	 * Passed to `OpenOfficeExport.setDocOpenPassword` when non-null. It is separate from the
	 * DocumentOpenPassword entry that `setDocumentOpenPassword` adds to `props`.
	 */
	private String docOpenPassword;
	
	public OpenOfficeUNOHelper(String srcFile, String destination) {
		this.srcFile = srcFile;
		this.destination = destination;
		props = new ArrayList<HashMap>();
	}

	public void setIsHtml(boolean isHtml) {
		this.isHtml = isHtml;
		this.isPDF = false;
	}
	
	public void setOpenPassword(String password) {
		docOpenPassword = password;
	}
	
	public void setIsPDF(boolean isPDF) {
		this.isPDF = isPDF;
		this.isHtml = false;
	}
	
	public void setTaggedPDF(boolean tagged) {
		// The primitive argument is autoboxed, so the stored value is a `Boolean`. `setFormsType`
		// likewise stores a `Long`.
		HashMap<String, Object> s = new HashMap<String, Object>();
		s.put("Name","UseTaggedPDF");
		s.put("Value",tagged);
		props.add(s);
	}

	public void setPdfVersion (Integer version) {
		HashMap<String,Object> s = new HashMap<String,Object>();
		s.put("Name","SelectPdfVersion");
		s.put("Value",version);
		props.add(s);		
	}
	
	public void setExportFormFields (boolean formField) {
		HashMap<String,Object> s = new HashMap<String,Object>();
		s.put("Name","ExportFormFields");
		s.put("Value",formField);
		props.add(s);
	}

	public void setFormsType(long type) {
		HashMap<String,Object> s = new HashMap<String,Object>();
		s.put("Name","FormsType");
		s.put("Value",type);
		props.add(s);
	}

	public void setEncryptFile(boolean encrypt) {
		HashMap<String,Object> s = new HashMap<String,Object>();
		s.put("Name","EncryptFile");
		s.put("Value",encrypt);
		props.add(s);
	}

	public void setDocumentOpenPassword(String password) {
		HashMap<String,Object> s = new HashMap<String, Object>();
		s.put("Name", "DocumentOpenPassword");
		s.put("Value",password);
		props.add(s);
	}
	
	public void setRestrictPermissions(boolean perm) {
		HashMap<String,Object> s = new HashMap<String, Object>();
		s.put("Name","RestrictPermissions");
		s.put("Value",perm);
		props.add(s);
	}
	
	public void setPermissionPassword(String password) {
		HashMap<String,Object> s = new HashMap<String, Object>();
		s.put("Name","PermissionPassword");
		s.put("Value",password);
		props.add(s);		
	}
	
	public void setPrinting(Integer print) {
		HashMap<String,Object> s = new HashMap<String, Object>();
		s.put("Name","Printing");
		s.put("Value",print);
		props.add(s);				
	}
		
	public void setChanges(Integer changes) {
		HashMap<String,Object> s = new HashMap<String, Object>();
		s.put("Name","Changes");
		s.put("Value",changes);
		props.add(s);						
	}

	public void setEnableCopyingOfContent(boolean copy){
		HashMap<String,Object> s = new HashMap<String,Object>();
		s.put("Name","EnableCopyingOfContent");
		s.put("Value",copy);
		props.add(s);									
	}

	public void setEnableTextAccessForAccessibilityTools(Boolean enable) {
		HashMap<String,Object> s = new HashMap<String, Object>();
		s.put("Name","EnableTextAccessForAccessibilityTools");
		s.put("Value", enable);
		props.add(s);	
	}
	
	public void setPageRange(ArrayList<Integer> range) {		
		// Keeps the caller's list reference, so later changes to that list are seen at export
		// time.
		slides = range;
	}
	
	/**
	 * Returns true only when the `Loader` class resolves, all three jars exist under
	 * `lib/oosdk/lib`, and `lib/oosdk/classes` exists. The first missing jar ends the loop.
	 */
	private static boolean isOOJarsAvailable() {
		String[] jars = {"juh.jar","ridl.jar","unoil.jar"};
		String rootdir = ServiceFactory.getRuntimeService().getRootDir();
		String oosdkpath = rootdir+"/lib/oosdk/lib";
		String oosdkclasses = rootdir+"/lib/oosdk/classes";
		boolean available = true;
		
		try {
			Class.forName("com.sun.star.lib.loader.Loader");
		} catch (ClassNotFoundException e) {
			return false;
		}
		
		for(String jar:jars) {
			if (!new File(oosdkpath+"/"+jar).exists()) {
				available = false;
				break;
			}
		}

		return (available && new File(oosdkclasses).exists());
	}
	
	/**
	 * Stays false when no office location is configured. Otherwise the answer comes from a locally
	 * constructed `OpenOfficeExport`.
	 */
	public static boolean isLocalOOAvailable() {
		boolean result = false;
		String currentcp = System.getProperty("java.class.path");
		System.setProperty("java.class.path", currentcp+File.pathSeparator+ServiceFactory.getRuntimeService().getRootDir()+"/lib/cfusion.jar"+File.pathSeparator+ServiceFactory.getRuntimeService().getRootDir()+"/lib/closure-compiler.jar");				
		System.setProperty("java.class.path",currentcp);
		DocumentService docservice = ServiceFactory.getDocumentService();
		String path = docservice.getOfficeLocation();		
		if (path != null && path.length() > 0) {						
			OpenOfficeExport openofficeexp = new OpenOfficeExport();
			result = openofficeexp.isOOAvailable();			 
		}		
		return result;
	}

	private static boolean isRemoteOOAvailable() {
		DocumentService docservice = ServiceFactory.getDocumentService();		
		String hostname = docservice.getOpenOfficeRemoteHost();
		String port =  docservice.getOpenOfficeRemotePort();
		
		// A missing or empty host or port returns false before the class path is touched.
		if(hostname == null || port == null || hostname.equalsIgnoreCase("") || port.equalsIgnoreCase("")) return false;
		boolean result;
		String currentcp = System.getProperty("java.class.path");
		try {
			System.setProperty("java.class.path", currentcp+File.pathSeparator+ServiceFactory.getRuntimeService().getRootDir()+"/lib/cfusion.jar"+File.pathSeparator+ServiceFactory.getRuntimeService().getRootDir()+"/lib/closure-compiler.jar");							
			// `OpenOfficeExport` is loaded through the loader returned by `doSetup`, and its
			// two-string `isOOAvailable` is invoked reflectively. Each listed reflective failure,
			// including an exception thrown by the probe itself, counts as unavailable.
			ClassLoader cl = doSetup();
			Class c = cl.loadClass("coldfusion.document.OpenOfficeExport");				
			Method m = c.getMethod("isOOAvailable",new Class[] { String.class, String.class });						
			result = ((Boolean) m.invoke(c.getDeclaredConstructor().newInstance(), new Object[] { hostname, port })).booleanValue();								
		} catch (ClassNotFoundException e) {							
			result = false;
		} catch (NoSuchMethodException e) {		
			result = false;
		} catch (IllegalAccessException e) {		
			result = false;
		} catch (InvocationTargetException e) {
			result = false;
		} catch (InstantiationException e) {
			result = false;
		} finally {
			System.setProperty("java.class.path",currentcp);
		}
		return result;	
	}
	
	/**
	 * The remote office is tried first. The local check runs only when the remote probe returns
	 * false.
	 */
	public static boolean isOOAvailable() {
		if(isRemoteOOAvailable()) {			
			return true;
		} else {			
			return isLocalOOAvailable();
		}				
	}
	
	/**
	 * Double quotes are stripped from the configured location, so `"/opt/office/program"` written
	 * with quotes becomes `/opt/office/program`. The `unopath` property is set only when the
	 * result is non-empty; otherwise it keeps any earlier value.
	 */
	public static void doSetupOOPath() {
		DocumentService docservice = ServiceFactory.getDocumentService();
		String path = docservice.getOfficeLocation();
		path = path == null ? null : path.replaceAll("\"","");
		if (path != null && !path.equalsIgnoreCase("")) {			
		System.setProperty("com.sun.star.lib.loader.unopath", path);
		}
	}
	/**
	 * Repeats the `unopath` step of `doSetupOOPath`, then obtains the custom loader, inside
	 * `doPrivileged` when a security manager is installed. The same loader is returned even if the
	 * manifest scan or the library-path step below fails.
	 */
	public static ClassLoader doSetup() {
		DocumentService docservice = ServiceFactory.getDocumentService();
		String path = docservice.getOfficeLocation();
		path = path == null ? null : path.replaceAll("\"","");
		if (path != null && !path.equalsIgnoreCase("")) {			
			System.setProperty("com.sun.star.lib.loader.unopath", path);
		}
		
	    String className = null;    
		ClassLoader loader;
	    if ( System.getSecurityManager() == null )
	    	loader = Loader.getCustomLoader();
	    else 
	    {
	    	loader = (ClassLoader) AccessController.doPrivileged( new PrivilegedAction<Object>()
	    	{
	    	public Object run( )
	    	{
	    		return Loader.getCustomLoader();
	    	}
	    	} );
	    }

	    // Manifests are scanned from last to first. The scan stops at the first one whose
	    // `Loader.class` section has an Application-Class value, and an unreadable manifest is
	    // reported on stderr and skipped.
	    Vector<URL> res = new Vector<URL>(); 
	    try {
	        // get all applicable manifest files
	    	Enumeration<URL> en = loader.getResources("META-INF/MANIFEST.MF");
	        while (en.hasMoreElements()) {
	            res.add(en.nextElement());
	        }

	        // loop through all manifests and get the Application-Class
	        for (int i = res.size() - 1; i >= 0; --i) {
	        	URL jarurl = res.elementAt(i);
	            try {
	            	JarURLConnection jarConnection = (JarURLConnection)jarurl.openConnection();
	                Manifest mf = jarConnection.getManifest();
	                Attributes attrs = mf.getAttributes("com/sun/star/lib/loader/Loader.class");
	                if (attrs != null) {
	                    className = attrs.getValue("Application-Class");
	                    if (className != null)
	                        break;
	                }
	            }
	            catch (java.io.IOException e) {
	                System.err.println("com.sun.star.lib.loader.Loader::main: bad manifest file: " + e);
	            }
	        }
	        

	        // on non-Windows systems, add the office basis library directory
	        // to the native library search paths if it is not there yet
	        if ( !System.getProperty("os.name").startsWith("Windows") ) {
		        try {
		        	String uno_path = System.getProperty("com.sun.star.lib.loader.unopath");
		        	// `getAbsolutePath` does not collapse "..", so with `unopath` set to
		        	// `/opt/office/program` this gives
		        	// `/opt/office/program/../basis-link/ure-link/lib`. An unset `unopath` yields
		        	// a path starting with "null".
		        	File basis_lib = new File(uno_path + "/../basis-link/ure-link/lib");
		        	String basisLibPath = basis_lib.getAbsolutePath();

		            // `usr_paths` is the private static array `ClassLoader` searches for native
		            // libraries. The path is appended there and to `java.library.path` only when
		            // it is absent, so repeated `doSetup` calls do not grow either list.
		            Field field = ClassLoader.class.getDeclaredField("usr_paths");
		            field.setAccessible(true);
		            String[] paths = (String[])field.get(null);

		            boolean found = false;
		            
		            for (String searchPath : paths) {
		                if (basisLibPath.equals(searchPath)) {
		                    found = true;
		                    break;
		                }
		            }
		            if (!found) {
		                String[] tmp_paths = new String[paths.length + 1];
		                System.arraycopy(paths, 0, tmp_paths, 0, paths.length);
		                tmp_paths[paths.length] = basisLibPath;
		                field.set(null, tmp_paths);
		                System.setProperty("java.library.path",
		                                System.getProperty("java.library.path") + File.pathSeparator + basisLibPath);
		            }
		        }
		        catch (Exception e) {
		        	// library path adjustment is best effort
		        }
		    }
	    }
	    catch (IOException e) {
	        // A failure listing manifests skips the remaining steps, including the library-path
	        // adjustment.
	        System.err.println("com.sun.star.lib.loader.Loader::main: cannot get manifest resources: " + e);
	    }
	    return loader;
	}

/**
 * Acts only on Windows (backslash separator) and only when no remote host and port are configured.
 * In every other case it does nothing.
 */
public static void shutdownOffice() {
	DocumentService docservice = ServiceFactory.getDocumentService();
	String hostname = docservice.getOpenOfficeRemoteHost();
	String port =  docservice.getOpenOfficeRemotePort();
	boolean remote = (hostname == null || port == null || hostname.equalsIgnoreCase("") || port.equalsIgnoreCase("")) ? false:true;

	Object exp = null;
	Class c = null;
	//only in case of windows
	if (File.separatorChar == '\\' && !remote) {
		String currentcp = System.getProperty("java.class.path");
		try {		
			System.setProperty("java.class.path", currentcp+File.pathSeparator+ServiceFactory.getRuntimeService().getRootDir()+"/lib/cfusion.jar"+File.pathSeparator+ServiceFactory.getRuntimeService().getRootDir()+"/lib/closure-compiler.jar");
			// Called for its side effects on `unopath` and the library path. The loader is then
			// fetched again from `Loader.getCustomLoader`.
			doSetup();
			ClassLoader cl = Loader.getCustomLoader();
			c = cl.loadClass("coldfusion.document.OpenOfficeExport");			
			exp = c.getDeclaredConstructor().newInstance();
			Method m = c.getMethod("shutdownOpenOffice");
			m.invoke(exp);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
		// shutdown failures are ignored
		} finally {
			System.setProperty("java.class.path", currentcp);
		}
}
}

/**
 * Remote settings are applied only when both host and port are non-empty. The open password is
 * applied only when set. With neither format flag set, nothing is exported.
 */
public void doExport() {	
	DocumentService docservice = ServiceFactory.getDocumentService();
	String hostname = docservice.getOpenOfficeRemoteHost();
	String port =  docservice.getOpenOfficeRemotePort();
	boolean remote = false;
	remote = (hostname != null && port != null && !hostname.equalsIgnoreCase("")&& !port.equalsIgnoreCase("")) ? true:false;

	OpenOfficeExport oexp = null;
	Class c = null;
	String currentcp = System.getProperty("java.class.path");
	try {
		// The class path is widened for the duration of the export and restored in `finally`, even
		// when the export throws.
		System.setProperty("java.class.path", currentcp+File.pathSeparator+ServiceFactory.getRuntimeService().getRootDir()+"/lib/cfusion.jar"+File.pathSeparator+ServiceFactory.getRuntimeService().getRootDir()+"/lib/closure-compiler.jar");		
		doSetup();
		// Unlike the static probes, this constructs `OpenOfficeExport` directly rather than
		// through the custom loader, so `doSetup` is needed here only for its `unopath` and
		// library-path effects.
		oexp = new OpenOfficeExport();		
		if(remote) {
			oexp.setRemoteConfig(hostname, port);
		}
		if (docOpenPassword != null) {
			oexp.setDocOpenPassword(docOpenPassword);
		}
		if(isPDF) {
			oexp.exportPDF(srcFile, destination, props);
		} else if (isHtml) {
			oexp.exportHtml(srcFile, destination, props, slides);
		}
	} 
	catch (Exception e) {
		// A failed export is an error of its own, so that an earlier file at the destination is
		// not taken for its output.
		throw (e instanceof ApplicationException) ? (ApplicationException) e : new DocumentConversionException(srcFile, e);
	}
	finally {
		System.setProperty("java.class.path",currentcp);
	}		
}

	/**
	 * Carries the offending slide number in a public field for callers to report.
	 */
	public static class InvalidSlideNumberException extends ApplicationException{
		public int slidenumber;
		public InvalidSlideNumberException(int slidenumber){
			this.slidenumber = slidenumber;
		}
	}

	public static class DocumentPermissionException extends ApplicationException{
		
	}
	
	public static class DocumentConversionException extends ApplicationException {

		public String message;
		public String name;
		
		/**
		 * When the wrapped throwable has a cause, the message is that cause's `toString`;
		 * otherwise it is the throwable's own message. For example, a wrapper around
		 * `IOException("disk full")` gives "java.io.IOException: disk full".
		 */
		public DocumentConversionException (String name, Throwable t) {
			if(t.getCause() != null)
				this.message = t.getCause().toString();
			else this.message = t.getMessage();
			this.name = name;
		}
	}

	public static class CouldNotLoadOfficeException extends ApplicationException
	{
		public CouldNotLoadOfficeException(Throwable t){
			super(t);
		}
	}
}
