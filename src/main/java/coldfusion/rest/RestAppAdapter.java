/*
 * Resolves the REST settings of an application root on first use and caches them on the
 * AppNameRootPair. Each getter calls initialize only while the root is not yet initialized, and
 * all but getAppKey also only while their value is still unset. initialize looks for
 * Application.cfc, then Application.cfm, in the root folder and then each parent folder. For a
 * .cfc it reads the component's this scope through getRestSetting under a temporary FusionContext
 * and copies the name, CFC locations, skip flag and doc settings onto the root. For a .cfm it
 * includes the template and takes the application name from the context. A thread-local list of
 * paths being initialized catches an Application.cfc that triggers its own initialization.
 */
package coldfusion.rest;

import coldfusion.CfmServlet;
import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.filter.CfincludeFilter;
import coldfusion.filter.FusionContext;
import coldfusion.rest.core.AppNameRootPair;
import coldfusion.rest.servlet.CFRestServlet;
import coldfusion.runtime.AppEventInvoker;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.Utils;
import coldfusion.xml.rpc.CFCServlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.Servlet;

public class RestAppAdapter {
	public static class InvalidApplicationException extends ApplicationException{
		public String path;
		public InvalidApplicationException(String path) {
			this.path = path;
		}
	}
	
	/**
	 * Initializes any uninitialized root even when a key is already stored; an
	 * InvalidApplicationException from initialize reaches the caller.
	 */
	public static String getAppKey(AppNameRootPair root) {
		if(!root.isInitialized())
			initialize(root);
		return root.getAppKey();
	}
	
	/**
	 * A name already on the root is returned without initializing. After a failed initialize the
	 * root counts as initialized, so later calls return null instead of throwing again.
	 */
	public static String getAppName(AppNameRootPair root) {
		String appName = root.getAppName();
		if(appName==null && !root.isInitialized()) {
			initialize(root);
			appName = root.getAppName();
		}
		return appName;
	}
	
	public static File[] getRestDirectory(AppNameRootPair root) {
		File[] path = root.getRestDirectory();
		if(path==null && !root.isInitialized()) {
			initialize(root);
			path  = root.getRestDirectory();
		}
		return path;
	}
	
	public static boolean getSkipCFCOnError(AppNameRootPair root) {
		// A null root reads as false.
		Boolean skip = false;
		if(root!=null) {
			skip = root.getSkipCFCOnError();
			if(skip==null && !root.isInitialized()) {
				initialize(root);
				skip = root.getSkipCFCOnError();
			}
			// initialize leaves the value unset when, for example, reading the Application.cfc
			// settings failed; such a root reads as true on this and every later call.
			if(skip==null)
				skip = true;
		}
		return skip;
	}
	
	private static void initialize(AppNameRootPair root) {
		String appName = root.getAppName();
		File appPath = root.getAppRoot();
		boolean isCFC = false;
		File applicationFile = getApplicationFile(appPath);
		if (applicationFile != null){
			if(applicationFile.isFile()){
				// Any other file that is found is an Application.cfm, which takes the include
				// branch below.
				if (applicationFile.getPath().endsWith(".cfc"))
					isCFC = true;
			}else{
				applicationFile = null;
			}
		}
		Map appSettings = null;
		if(applicationFile!=null){
			String cfcPath = applicationFile.getPath();
			if (isCFC) {
				try{
					appSettings = getRestSetting(root, cfcPath);
					root.setApplicationCFCLoc(cfcPath);
					List directory = null;
					Boolean skipCFCOnError =  null;
					Boolean generateRestDoc =null;
					if(appSettings!=null) {
						// The name from the settings replaces the local name, but the root keeps a
						// name it already has (see the check further down).
						appName = (String) appSettings.get("name");
						directory = (List) appSettings.get("cfclocation");
						Object skip = appSettings.get("skipcfcwitherror");	
						Object generateDoc = appSettings.get("generateRestDoc");
						// Missing keys default to generating REST docs and to not skipping CFCs
						// that have errors.
						generateRestDoc = generateDoc==null?true:Cast._boolean(generateDoc);
						skipCFCOnError = skip==null?false:Cast._boolean(skip);
						root.setGenrateRestDoc(generateRestDoc);
						Map restDocInfo = (Map) appSettings.get("restDocInfo");
						if(restDocInfo != null)
							root.setRestDocInfo(restDocInfo);
					}		
					
					if(root.getAppName()==null && appName!=null)
						root.setAppName(appName);
					
					root.setAppSettings(appSettings);
					
					// Each cfclocation entry becomes one File; for example the list ["/www/api",
					// "rest"] gives two directories. With no cfclocation, the application root is
					// the only REST directory.
					if (directory != null) {
						File[] restDirectory = new File[directory.size()];
						for (int i = 0; i < directory.size(); i++) {
							File file = new File((String) directory.get(i));
							restDirectory[i] = file;
						}
						root.setRestDirectory(restDirectory);
					} else {
						File[] restDirectory = new File[1];
						restDirectory[0] = appPath;
						root.setRestDirectory(restDirectory);
					}
					
					if(skipCFCOnError!=null)
						root.setSkipCFCOnError(skipCFCOnError);
					else
						root.setSkipCFCOnError(false);
				}catch(CFRestServlet.RecursiveApplicationInitializationException e){
					// rethrow recursive application calling exception.
					// to make fail of root application request.
					throw e;
				}catch(Throwable t){
					// Consume exception so exception will occur in requesting App
				}
			}else{
				CfincludeFilter cfinclude = new CfincludeFilter();
				try {
					FusionContext fusionContext = getFusionContext(cfcPath);
					cfinclude.include(cfcPath, fusionContext);
					if(root.getAppName()==null) {
						appName = fusionContext.getApplicationName();
						root.setAppName(appName);
					}
					
					File[] restDirectory = new File[1];
					restDirectory[0] = appPath;
					root.setRestDirectory(restDirectory);
					root.setSkipCFCOnError(false);
				}catch(Throwable t){
					// Ignored; a missing application name is reported below
				}
			}
		}else {
			root.setSkipCFCOnError(false);
			
			File[] restDirectory = new File[1];
			restDirectory[0] = appPath;
			root.setRestDirectory(restDirectory);
			root.setGenrateRestDoc(true);
			root.setRestDocInfo(null);
		}
		
		// Marked before the name check, so a root without a name is never initialized again.
		root.setInitialized();
		
		// Thrown after the settings are stored, so callers see the failure, but the stored values
		// stay in place.
		if(root.getAppName() == null)
			throw new InvalidApplicationException(root.getAppRoot().getPath());
		
	}
	
	/**
	 * Each folder is checked for Application.cfc first, then Application.cfm, before moving to its
	 * parent; the nearer folder wins. For example, /a/b/Application.cfm is chosen over
	 * /a/Application.cfc. Returns null once the filesystem root has been passed.
	 */
	private static File getApplicationFile(File appPath) {
		if(appPath==null)
			return null;
		File applicationFile = new File(appPath, "Application.cfc");
		if (!applicationFile.isFile()) {
			applicationFile = new File(appPath, "Application.cfm");
			if (!applicationFile.isFile()) {
				applicationFile = getApplicationFile(appPath.getParentFile());
			}
		}
		return applicationFile;
	}
	

	private static Map getRestSetting(AppNameRootPair root, String cfcPath) throws Throwable{
		Map result = null;
		FusionContext fusionContext = getFusionContext(cfcPath);
		
		FusionContext oldFusionContext = FusionContext.setCurrent(fusionContext);
		List<String> initializingApplications = RestInitThreadlocal.getInitializingApplications();
		
		// Paths are compared in lower case, so the same file reached with a different case still
		// counts as a recursive call on this thread.
		if(initializingApplications.contains(cfcPath.toLowerCase())) {
			throw new CFRestServlet.RecursiveApplicationInitializationException(cfcPath);
		}
		initializingApplications.add(cfcPath.toLowerCase());
		
		try{
			AppEventInvoker appProxy = new AppEventInvoker(cfcPath);
			Map thisScope = appProxy.getThisScope();
			
			Object customMappings = getIgnoreCase(thisScope,"mappings");
			if(customMappings instanceof Map){
				root.setApplicationCustomMappings((Map)customMappings);
			}
			
			// The restsettings map is changed in place: the application name is added and the
			// cfclocation string is replaced by a list of paths.
			result = (Map) getIgnoreCase(thisScope,"restsettings");
			if(result!=null){
				result.put("name", getIgnoreCase(thisScope,"name"));
				String cfcLoc = (String)getIgnoreCase(result,"cfclocation");
				if(cfcLoc != null){
					List<String> list = new ArrayList<String>();
					// Tokens are not trimmed. Each token is expanded against the page context, and
					// the raw token is kept when the expanded path does not exist.
					StringTokenizer t = new StringTokenizer(cfcLoc, ",");
					while(t.hasMoreTokens()){
						String nextToken = t.nextToken();
						String loc = Utils.expandPath(nextToken, fusionContext.pageContext);
						if(!new File(loc).exists()){
							loc = nextToken;
						}
						list.add(loc);
					}
					result.put("cfclocation", list);
				}
			}else{
				// Without restsettings, only the name is returned, so initialize falls back to its
				// defaults.
				result = new Struct();
				result.put("name", getIgnoreCase(thisScope,"name"));
			}
		}finally{
			FusionContext.setCurrent(oldFusionContext);
			initializingApplications.remove(cfcPath.toLowerCase());
		}
		return result;
	}
	/**
	 * An exact key is tried first; otherwise the first String key equal ignoring case is used, in
	 * the map's iteration order. An exact key holding null also falls through to this scan.
	 */
	private static Object getIgnoreCase(Map map, String key){
		Object value = map.get(key);
		if(value != null)
			return value;
		for(Object entryKey : map.keySet()){
			if(entryKey instanceof String){
				if(key.equalsIgnoreCase((String)entryKey))
					return map.get(entryKey);
			}
		}
		return null;
	}
	private static FusionContext getFusionContext(String cfcPath) {
		DummyHttpServletRequest request = null;
		DummyHttpServletResponse response = null;
		FusionContext fusionContext = new FusionContext();
		fusionContext.setUseMappings(true);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (request == null) {
			request = new DummyHttpServletRequest(cfcPath);
		}
		
		if (baos != null || response == null) {
			response = new DummyHttpServletResponse(baos);
		}
		
		Object cfcServlet = CFCServlet.getCFCServlet();
		if (cfcServlet == null) {
			cfcServlet = CfmServlet.getCfmServlet();
		}
		
		fusionContext.setServletObjects((Servlet) cfcServlet, request, response);
		fusionContext.setPagePath(cfcPath);
		
		try {
			fusionContext.SymTab_initForRequest(false);
		} catch (Throwable t) {
			// Symbol table setup failures are ignored
		}
		return fusionContext;
	}

}
