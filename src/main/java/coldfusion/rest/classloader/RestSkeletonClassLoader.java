/*
 * Loads REST skeleton classes for CFCs and stores each transformed class in the component metadata
 * under "restskeleton". When the parent loader cannot resolve a referenced component, the loader
 * falls back to two lookups. The first is a root directory worked out from the CFC's file path and
 * dotted name. The second is the source CFC's own folder, used only for components in the same
 * package. getAnnotatedClass builds a new loader for each call, inside doPrivileged when a
 * security manager is present. The newInstance methods pass a new loader to
 * SkeletonClassLoader.newInstance. The output directory comes from a servlet context attribute.
 */
package coldfusion.rest.classloader;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.xml.rpc.BaseSkeletonClassLoader;
import coldfusion.xml.rpc.CFComponentSkeleton;
import coldfusion.xml.rpc.SkeletonClassLoader;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class RestSkeletonClassLoader extends BaseSkeletonClassLoader {
    private final static Logger logger = CFLogs.SERVER_LOG;
    /**
     * Root directory ending in '/', under which dotted component names are turned into file paths;
     * null when it could not be derived.
     */
    private final String path;
    /**
     * Folder of the source CFC plus a separator, used to find same-package siblings.
     */
    private final String sourceDirectory;
    private final String sourceClassPrefix;

    static {
        // Lets the JVM lock per class name rather than on the whole loader; this has to happen in
        // the subclass's static initializer.
        registerAsParallelCapable();
    }

    public RestSkeletonClassLoader(String outputdir, NeoPageContext pagecontext, String path) {
        this(outputdir, pagecontext, path, null, null);
    }

    public RestSkeletonClassLoader(String outputdir, NeoPageContext pagecontext, String path, String sourceCfcPath,
            String sourceClassName) {
        super(outputdir, pagecontext, true);
        this.path = path;
        // For example, "/www/api/User.cfc" gives "/www/api/" plus the platform separator.
        this.sourceDirectory = sourceCfcPath == null ? null : new File(sourceCfcPath).getParent() + File.separator;
        this.sourceClassPrefix = getClassPrefix(toSafeJavaName(sourceClassName));
    }

    public static Class<?> getAnnotatedClass(final String cfcPath, TemplateProxy proxy, boolean skipCFC)
            throws Throwable {
        final String outputdir = getOutputDirectory();
        AttributeCollection metadata = (AttributeCollection) proxy.getMetadata();
        final String cfcFullName = (String) metadata.get("name");
        // Null when the file path does not contain the dotted name written as folders; in that
        // case the root-directory fallback is skipped.
        final String path = getPath(cfcPath, cfcFullName);
        try {
            Class<?> loadClass = null;
            if (System.getSecurityManager() == null) {
                RestSkeletonClassLoader loader = new RestSkeletonClassLoader(outputdir,
                        FusionContext.getCurrent().pageContext, path, cfcPath, cfcFullName);
                loadClass = loader.loadClass(cfcFullName, true);
            } else {
                try {
                    loadClass = (Class<?>) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        @Override
                        public Object run() throws Exception {
                            RestSkeletonClassLoader loader = new RestSkeletonClassLoader(outputdir,
                                    FusionContext.getCurrent().pageContext, path, cfcPath, cfcFullName);
                            return loader.loadClass(cfcFullName, true);
                        }
                    });
                } catch (PrivilegedActionException e) {
                    // Rethrown so that the outer catch unwraps the action's real exception.
                    throw e;
                }
            }
            return loadClass;
        } catch (Exception | LinkageError e) {
            // When skipCFC is set, a load failure (also a skeleton whose referenced types cannot be
            // linked) is logged and null is returned instead of failing all registration.
            // Otherwise the underlying cause is rethrown.
            if (skipCFC) {
                logger.error(e);
                return null;
            } else {
                throw e.getCause() != null ? e.getCause() : e;
            }
        }
    }

    /**
     * Returns everything but the simple class name. Null means there isn't a
     * recorded source file, so no sibling resolution is available.
     */
    private static String getClassPrefix(String className) {
        if (className == null)
            return null;
        // For example, "api.v1.User" gives "api.v1", and "User" gives "".
        int separator = className.lastIndexOf('.');
        return separator == -1 ? "" : className.substring(0, separator);
    }

    /**
     * For example, cfcPath "C:\www\api\User.cfc" with name "api.User" becomes
     * "C:/www/api/User.cfc" and "api/User.cfc". The match is found at index 7, so the result is
     * "C:/www/". The first match is used.
     */
    private static String getPath(String cfcPath, String cfcFullName) {
        cfcFullName = cfcFullName.replaceAll("\\.", "/");
        cfcFullName = cfcFullName + ".cfc";
        cfcPath = cfcPath.replaceAll("\\\\", "/");
        int indexOf = cfcPath.indexOf(cfcFullName);
        if (-1 != indexOf) {
            return cfcPath.substring(0, indexOf);
        }

        return null;

    }

    /**
     * Null if the REST servlet has not set the attribute.
     */
    private static String getOutputDirectory() {
        return (String) FusionContext.getCurrent().pageContext.getServletContext()
                .getAttribute("coldfusion.rest.servlet.CFRestServlet.outputdir");
    }

    public static CFComponentSkeleton newInstance(String path, NeoPageContext pagecontext) throws Throwable {
        return SkeletonClassLoader.newInstance(path, pagecontext, null,
                new RestSkeletonClassLoader(getOutputDirectory(), FusionContext.getCurrent().pageContext, path), null);
    }

    public static CFComponentSkeleton newInstance(String path, NeoPageContext pagecontext, TemplateProxy proxy)
            throws Throwable {
        return SkeletonClassLoader.newInstance(path, pagecontext, null,
                new RestSkeletonClassLoader(getOutputDirectory(), FusionContext.getCurrent().pageContext, path), proxy);
    }

    @Override
    protected Class findClass(String className) throws ClassNotFoundException {
        Class findClass = super.findClass(className);

        // Calling getMethods loads the types in the public method signatures now, so link errors
        // appear during loading, where getAnnotatedClass catches them as LinkageError.
        findClass.getMethods();
        return findClass;
    }

    /**
     * Store the transformed skeleton class in the skeleton metadata.
     *
     * @param metadata the skeleton's metadata
     * @param clazz    the transformed skeleton class
     */
    @Override
    protected void updateSkeletonMetadata(AttributeCollection metadata, Class clazz) {
        metadata.put("restskeleton", clazz);
    }

    /**
     * Get skeleton metadata from an attribute collection.
     *
     * @param metadata the skeleton's metadata
     * @return the corresponding transformed skeleton class
     */
    @Override
    protected Class getSkeletonMetadata(AttributeCollection metadata) {
        return (Class) metadata.get("restskeleton");
    }

    @Override
    protected TemplateProxy resolveProxy(String className, NeoPageContext pageContext) throws Throwable {
        TemplateProxy proxy = null;
        try {
            proxy = super.resolveProxy(className, pageContext);
        } catch (Exception e) {
            // Used only after the parent lookup throws; if the fallback also finds nothing, the
            // original exception is rethrown.
            proxy = resolveProxyFromPath(className);
            if (proxy == null)
                throw e;
        }
        return proxy;
    }

    private TemplateProxy resolveProxyFromPath(String className) throws Throwable {
        if (path != null) {
            // For example, path "/www/" and "api.Order" give "/www/api/Order.cfc"; this lookup is
            // tried before the sibling lookup.
            String cfcPath = path + className.replaceAll("\\.", "/") + ".cfc";
            File cfcFile = new File(cfcPath);
            if (cfcFile.exists()) {
                return TemplateProxyFactory.resolveFile(FusionContext.getCurrent().pageContext, cfcFile);
            }
        }
        if (sourceDirectory != null && isSourceSibling(className)) {
            // For example, with source class "api.User" and requested "api.Order", both prefixes
            // are "api", so sourceDirectory + "Order.cfc" is tried.
            String simpleClassName = className.substring(className.lastIndexOf('.') + 1);
            File cfcFile = new File(sourceDirectory + simpleClassName + ".cfc");
            if (cfcFile.exists()) {
                return TemplateProxyFactory.resolveFile(FusionContext.getCurrent().pageContext, cfcFile);
            }
        }
        return null;
    }

    private boolean isSourceSibling(String className) {
        if (sourceClassPrefix == null)
            return false;
        // Both names go through toSafeJavaName, so the prefixes are compared in the same form.
        return sourceClassPrefix.equals(getClassPrefix(toSafeJavaName(className)));
    }

}
