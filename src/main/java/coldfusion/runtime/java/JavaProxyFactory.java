/*
 * Builds JavaProxy objects for class names requested by pages and holds the access rules that
 * guard them. Before a class is loaded, internal "coldfusion." names are checked against where the
 * calling page lives. Other names may come from a per-application class loader built from a
 * "classpath" property and cached by its path list. Under a Java security manager the page's
 * create-object permission is also checked and the context-loader load runs privileged. Load and
 * construction failures are turned into the runtime's own object exceptions.
 */
package coldfusion.runtime.java;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AppClassLoaderHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Array;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.ObjectException;
import coldfusion.runtime.ProxyFactory;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;

import java.io.File;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaProxyFactory extends ProxyFactory
{
	/**
	 * propMap must hold a NeoPageContext under "pageContext"; a missing entry fails before any
	 * check runs.
	 */
	public Invokable getProxy(final String className, Map propMap) throws Throwable
	{
		NeoPageContext pageContext = (NeoPageContext) propMap.get("pageContext");

		final FusionContext fusionContext = pageContext.getFusionContext();
		// Rejected names throw here, before any class is loaded.
		checkInternalClassAccess(fusionContext, className);

		try
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Invokable proxy = null;
			
			// The application is looked up through the thread's current FusionContext, not the
			// page context passed in.
			ApplicationScope app = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
			// Installs or reuses the application's class loader before asking for it.
			checkDynamicClassPath(propMap, app);
			ClassLoader appClassLoader = getAppClassLoader(app);
			
			if (System.getSecurityManager() == null) {
				// "coldfusion." classes always come from the thread context loader, so an
				// application classpath cannot supply them.
				if(appClassLoader != null && !className.startsWith("coldfusion.")) {
					proxy = new JavaProxy(appClassLoader.loadClass(className));
				} else {
					proxy = new JavaProxy(cl.loadClass(className));
				}
			} else {
				// With a security manager present the create-object permission is checked before
				// either load path.
				checkCreateJavaObjectPermission(fusionContext);
				if(appClassLoader != null && !className.startsWith("coldfusion.")) {						
					proxy = new JavaProxy(appClassLoader.loadClass(className));
				}
				else{
					// The context-loader load runs with this code's own permissions, not those of
					// its callers.
					proxy = (Invokable) AccessController.doPrivileged(new PrivilegedExceptionAction(){
						@Override
						public Object run() throws java.lang.Exception {
							return  new JavaProxy(cl.loadClass(className));
						}
					});	
				}
			}
			return proxy;
		} catch (ClassNotFoundException e1) {
			// Class-not-found, whether thrown directly or wrapped by the privileged action,
			// becomes JavaObjectClassNotFoundException; any other failure is reported as an
			// instantiation failure.
			throw new JavaObjectClassNotFoundException(className, e1);
		}catch(AccessControlException ace){
			throw ace;			
		}catch (PrivilegedActionException pae){
			// A class not found by the privileged load is reported as such.
			if (pae.getException() instanceof ClassNotFoundException)
				throw new JavaObjectClassNotFoundException(className, (ClassNotFoundException) pae.getException());
			throw new JavaObjectInstantiationException(pae);
		}catch (NoClassDefFoundError | Exception ex){
			throw new JavaObjectInstantiationException(ex);
		}
	}

	/**
	 * Checks that the current page may access the given class name, then checks
	 * that it may create a Java object
	 * @param fusionContext current context
	 * @param className name to check
	 */
	public static void authorizeJavaClassAccess(final FusionContext fusionContext, final String className) 
	{
		checkInternalClassAccess(fusionContext, className);

		checkCreateJavaObjectPermission(fusionContext);
	}

	/**
	 * When the service factory is disabled, only pages under CFIDE or WEB-INF may access
	 * internal "coldfusion." classes (coldfusion.cfc.CFCProxy is always allowed)
	 * @param fusionContext current context
	 * @param className name to check
	 */
	static void checkInternalClassAccess(final FusionContext fusionContext, final String className) 
	{
		// Names outside "coldfusion." always pass; inside it, access is open unless the service
		// factory is disabled.
		if (className.startsWith("coldfusion."))
		{    		    
			// Return if service factory is not disabled
			if (!ServiceFactory.getRuntimeService().isServiceFactoryDisabled())
				return;  		   

			// We support access to the following internal class: coldfusion.cfc.CFCProxy
			if (className.equals("coldfusion.cfc.CFCProxy"))
				return;

			// With no page path there is nothing to compare, so access is refused.
			String pagepath = getPagePath(fusionContext);
			if (pagepath == null)
			{
				throw new ColdFusionJavaNotAllowedException(className);
			}
			boolean allowed = false;
			// On Windows both paths are upper-cased first, e.g. page "C:\SITE\CFIDE\X.CFM" starts
			// with "C:\SITE\CFIDE\" and is allowed; the trailing separator keeps "C:\SITE\CFIDEX\"
			// from matching.
			String cfide = fusionContext.getRealPath("/CFIDE");
			if (!cfide.endsWith(File.separator))
				cfide = cfide + File.separatorChar;

			if (SystemInfo.isWindows())
				cfide = cfide.toUpperCase();

			if (pagepath.startsWith(cfide))
				allowed = true;

			if (!allowed && RuntimeServiceImpl.isWebInfPath(pagepath))
				allowed = true;
			// On other systems paths are case-sensitive, so the lower-case "/cfide" folder is
			// tried as well.
			if (!allowed && !SystemInfo.isWindows())
			{
				cfide = fusionContext.getRealPath("/cfide");
				if (!cfide.endsWith(File.separator))
					cfide = cfide + File.separatorChar;
				if (pagepath.startsWith(cfide))
					allowed = true;
			}

			// if not allowed - throw exception
			if (!allowed)
				throw new ColdFusionJavaNotAllowedException(className);        	
		}
	}

	/**
	 * Unless the current page is under WEB-INF, checks that the user has the
	 * CREATE_JAVA_OBJECT permission
	 * @param fusionContext context to check
	 */
	static void checkCreateJavaObjectPermission(final FusionContext fusionContext) 
	{
		// Start with check on pagePath.
		String pagepath = getPagePath(fusionContext);

		// if pagepath is not WEB-INF, do security check
		if (pagepath == null || !RuntimeServiceImpl.isWebInfPath(pagepath))
			ServiceFactory.getSecurityService().checkPermission(coldfusion.security.SecurityManager.CREATE_JAVA_OBJECT);
	}

	private static String getPagePath(FusionContext fusionContext) 
	{
		// Upper-cased on Windows so prefix tests ignore case.
		String pagepath = fusionContext == null ? null : fusionContext.getPagePath();
		if (pagepath != null && SystemInfo.isWindows())
			pagepath = pagepath.toUpperCase();
		return pagepath;
	}

	private void checkDynamicClassPath(Map propMap, ApplicationScope app)
	{
		// Runs only when an application exists and the request supplied a "classpath".
		if (app == null || propMap == null || !propMap.containsKey("classpath"))
			return;
		
		Array cps = (Array) propMap.get("classpath");
		Map<String, Object> javaSetting = new HashMap<String, Object>();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < cps.size(); i++)
		{
			list.add((String) cps.get(i));
		}
		// The cache key is the list's text, e.g. ["a.jar", "b.jar"] gives "[a.jar, b.jar]", so the
		// same paths in another order build a separate helper.
		String listStr = list.toString();
		if (clMap.containsKey(listStr))
		{
			app.setAppClassLoaderHelper(clMap.get(listStr));
			return;
		}
		javaSetting.put("loadPaths", list);
		AppClassLoaderHelper appClassLoaderHelper = new AppClassLoaderHelper();

		appClassLoaderHelper.init(javaSetting, null);
		app.setAppClassLoaderHelper(appClassLoaderHelper);
		clMap.put(listStr, appClassLoaderHelper);
	}
	
	/**
	 * Cache of class-loader helpers keyed by path-list text, kept per factory instance and shared
	 * across applications.
	 */
	private Map<String, AppClassLoaderHelper> clMap = new HashMap<String, AppClassLoaderHelper>();

	public static class ColdFusionJavaNotAllowedException extends ObjectException 
	{
		public String classname;

		public ColdFusionJavaNotAllowedException(String classname) 
		{
			this.classname = classname;
		}
	}
	
	public static ClassLoader getAppClassLoader(ApplicationScope app){
		DynamicClassLoader loader = null;
		if(app != null){
			AppClassLoaderHelper appClassLoaderHelper = app.getAppClassLoaderHelper();			
			if(appClassLoaderHelper!=null){
				// Waits on the helper's lock while it reports a refresh, so the loader returned is
				// not one being rebuilt; returns null when there is no application or no helper.
				synchronized (appClassLoaderHelper.getLockObject()) {
					
					while(appClassLoaderHelper.isRefreshing()){
						try {
							appClassLoaderHelper.getLockObject().wait();
						} catch (InterruptedException e) {				
						}
					}				
				}
				loader = appClassLoaderHelper.getApplicationClassLoader();
			}
		}			
		return loader;
	}
}
