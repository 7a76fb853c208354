package coldfusion.server;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

/**
 * Loads the Java serialization filter based on .jvm.config flags, serialfilter.txt, and system properties.
 * Applies the filter at system level using Java 8 backport API (sun.misc) or Java 9+ standard API (java.io).
 */
public final class SerializationFilterManager {

    // Default whitelisted packages for serialization filtering
    private static final String DEFAULT_WHITELISTED_PACKAGES =
        "coldfusion.cloud.gcp.model.PubSubMessageWrapper;" +
        // ColdFusion packages
        "coldfusion.runtime.**;" +
        "coldfusion.sql.**;" +
	    "coldfusion.orm.**;" +
        "coldfusion.tagext.io.cache.ehcache.EHcachePageInfo;" +
        "coldfusion.tagext.io.cache.**;" +
        "coldfusion.xml.XmlNodeList;" +
        "coldfusion.xml.rpc.**;" +
        "coldfusion.runtime.java.JavaProxy;" +
        "coldfusion.vfs.**;" +
        "coldfusion.security.**;" +
        "coldfusion.cloud.VendorCredential;" +
        "coldfusion.monitor.sql.QueryStat;" +
        "coldfusion.scheduling.mod.*;" +
        "coldfusion.util.**;" +
	    "coldfusion.server.ConfigMap;" +
        "coldfusion.graph.**;" +
        // External libs
        "net.sf.ehcache.**;" +
        "org.apache.commons.jcs.engine.CacheElement;" +
        "org.quartz.JobDataMap;" +
	    "org.quartz.*;" +
        "org.quartz.utils.*;" +
        "org.quartz.impl.**;" +
        "com.adobe.agl.**;" +
        "com.adobe.fontengine.**;" +
        "com.adobe.internal.**;" +
        "org.apache.http.**;" +
        "net.spy.memcached.transcoders.SerializingTranscoder;" +
        "com.linar.jintegra.IRpcCommonHeaderImpl;" +
	// Blocked Hibernate classes, listed before the Hibernate package allowance
	"!org.hibernate.engine.spi.TypedValue;"+
	"!org.hibernate.type.ComponentType;"+
	"!org.hibernate.tuple.component.PojoComponentTuplizer;"+
	"!org.hibernate.property.access.spi.GetterMethodImpl;" +
        "org.hibernate.**;" +
        "org.apache.commons.jcs.auxiliary.**;" +
        // Prefixes (packages we allow anywhere)
        "org.apache.xerces.**;" +
	"org.infinispan.factories.components.**;" +
        "java.lang.**;" +
        "java.util.**;" +
        "sun.util.**;" +
        "java.sql.**;" +
        "java.net.**;" +
        "java.math.**;" +
        // Session replication related packages
        "org.apache.catalina.ha.**;" +
        "org.apache.catalina.tribes.**;" +
        "org.apache.catalina.session.**;" +
        "org.jboss.as.clustering.web.session.**;" +
        "io.undertow.servlet.spec.HttpSessionImpl;" +
        "weblogic.servlet.internal.session.SessionData;" +
        "com.ibm.ws.session.SessionData;" +
        "com.ibm.ws.webcontainer.session.**;" +
        "com.sun.enterprise.web.session.**;" +
        "org.eclipse.jetty.server.session.**;";
    
    /**
     * Reflection-based proxy that logs rejected deserialization attempts.
     * Works with both sun.misc.ObjectInputFilter and java.io.ObjectInputFilter interfaces.
     */
    private static final class LoggingObjectInputFilterHandler implements InvocationHandler {
        private final Object wrappedFilter;
        
        public LoggingObjectInputFilterHandler(Object wrappedFilter) {
            this.wrappedFilter = wrappedFilter;
        }
        
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Call the wrapped filter's method
            Object status = method.invoke(wrappedFilter, args);
            
            // Only handle checkInput method calls
            if (method.getName().equals("checkInput") && args != null && args.length > 0) {
                try {
                    // Check the status by name instead of reference equality
                    // This works regardless of which ObjectInputFilter implementation is used
                    String statusName = status.toString();
                    // Comparing by name works for both the sun.misc.ObjectInputFilter.Status and
                    // java.io.ObjectInputFilter.Status enums, which are different types.
                    if ("REJECTED".equals(statusName)) {
                        // FilterInfo argument - try to get the serial class name
                        Object filterInfo = args[0];
                        Class<?> serialClass = null;
                        
                        // Try to get serialClass via reflection
                        try {
                            // The method is taken from the public FilterInfo interface: the
                            // JDK's implementation class is not accessible.
                            Method serialClassMethod = java.io.ObjectInputFilter.FilterInfo.class.getMethod("serialClass");
                            serialClassMethod.setAccessible(true);
                            serialClass = (Class<?>) serialClassMethod.invoke(filterInfo);
                        } catch (NoSuchMethodException | IllegalAccessException e) {
                            // Class not available; skip detailed logging
                        }
                        
                        // serialClass is null for checks on array lengths, depth or reference
                        // counts. Those rejections are not logged.
                        if (serialClass != null) {
                            String className = serialClass.getName();
                            String message = RB.getString(
                                SerializationFilterManager.class,
                                "SerializationFilterManager.deserialization.rejected",
                                className
                            );
                            // The DeserializationException is created only so the log entry
                            // carries a stack trace. It is not thrown.
                            CFLogs.SERVER_LOG.error(message, new DeserializationException(message));
                        }
                    }
                } catch (Exception e) {
                    // Silently ignore - we don't want logging failures to break the filter
                    // If logging fails, we still return the correct status
                }
            }
            
            return status;
        }
    }
    
    // Prevent instantiation
    private SerializationFilterManager() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
    
    // Whether default deserialization blocking is enabled
    private static final boolean DEFAULT_DESERIALIZATION_BLOCKING = 
        Boolean.parseBoolean(System.getProperty("coldfusion.deserialization.safeguard.enabled", "true"));

    // System properties to check for serial filters
    private static final String[] SYSTEM_PROPS = {
        "jdk.serialFilter" //jdk.serialFilter is the Java standard property.
    };
    
    /**
     * Loads and applies the serial filter from serialfilter.txt, system properties, and default whitelisted packages.
     * This should be called early during system initialization.
     * 
     * @param coldfusionHome The server home directory path
     */
    public static void loadJavaSerializationFilter(String coldfusionHome) {
        try {
            for (String systemProp : SYSTEM_PROPS) {
                // Pattern order decides the outcome: ObjectInputFilter applies the first pattern
                // that matches a class, so the final string reads system property, then
                // serialfilter.txt, then the defaults, then the catch-all. The "!*;" or "*;"
                // appended here must stay last, or it would shadow every allow and block entry
                // after it.
                StringBuilder finalFilter = new StringBuilder(DEFAULT_WHITELISTED_PACKAGES);
                
                if (DEFAULT_DESERIALIZATION_BLOCKING) {
                    // With blocking on, any class not matched earlier is rejected. Turning off
                    // coldfusion.deserialization.safeguard.enabled makes this "*;", which lets
                    // every unmatched class through.
                    finalFilter.append("!*;");
                } else {
                    finalFilter.append("*;");
                }
                File file = new File(coldfusionHome + "/lib/serialfilter.txt");
                // serialfilter.txt is inserted at the BEGINNING of the final filter, so it takes precedence
                // over the default whitelisted packages. A filter from the system property is placed before both.
                if (file.exists() && !file.isDirectory()) {
                    try {
                        byte[] fileBytes = Files.readAllBytes(file.toPath());
                        // The bytes are decoded with the platform default charset. Each line
                        // break separates two patterns, as a semicolon does.
                        String userFilter = new String(fileBytes).trim().replaceAll("\\s*[\\r\\n]+\\s*", ";");
                        if (!userFilter.isEmpty()) {
                            // Insert at the beginning so it takes precedence
                            finalFilter.insert(0, userFilter + ";");
                        }
                    } catch (IOException e) {
                        CFLogs.SERVER_LOG.error(
                            "[SerializationFilterManager] Failed to read serialfilter.txt: " + e.getMessage(),e);
                    } catch (Exception e) {
                        CFLogs.SERVER_LOG.error(
                            "[SerializationFilterManager] Failed to read serialfilter.txt: " + e.getMessage(),e);
                    }
                }
                
                String existingValue = System.getProperty(systemProp);
                if (existingValue != null && !existingValue.trim().isEmpty()) {
                    // The existing property value goes in front of everything, so its patterns
                    // override serialfilter.txt and the defaults. For example, "a.B" plus file
                    // "!c.**" plus the defaults gives "a.B;!c.**;coldfusion.cloud...;!*;".
                    finalFilter.insert(0, existingValue.trim() + ";");
                }
                String completeFilter = finalFilter.toString();
                // The merged pattern is written back to the property even when no API call
                // succeeds below. This way code that reads jdk.serialFilter later sees the
                // combined filter.
                System.setProperty(systemProp, completeFilter);
                
                boolean filterSet = false;
                if (!filterSet) {
                    // The sun.misc backport is tried first and java.io second, and only one API
                    // exists on a given runtime. setSerialFilter on the JDK rejects a second call
                    // once a system-wide filter is present, and that failure returns false here.
                    filterSet = trySetJava8BackportFilter(completeFilter);
                }
                if (!filterSet) {
                    filterSet = trySetJava9Filter(completeFilter);
                }
                // The field-level override runs only when jdk.serialFilter already had a value and
                // both normal setters failed. A failure here is logged as a warning and not
                // rethrown.
                if (existingValue != null && !existingValue.trim().isEmpty() && !filterSet) {
                    try {
                        forceSetSerialFilter(completeFilter);
                        filterSet = true;
                        CFLogs.SERVER_LOG.info(
                                "[SerializationFilterManager] Forced override of existing serial filter");
                    } catch (Exception e) {
                        CFLogs.SERVER_LOG.warn(
                                "[SerializationFilterManager] Failed to force override serial filter: " + e.getMessage());
                    }
                }
                if (!filterSet) {
                    CFLogs.SERVER_LOG.warn(
                        "[SerializationFilterManager] ObjectInputFilter API not available. " +
                        "Filter set via system property only. " +
                        "Upgrade to Java 8u121+ or Java 9+ for programmatic filtering with logging."
                    );
                }
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("[SerializationFilterManager] Failed to configure serialization filter: " + e.getMessage(),e);
            // Any unexpected failure stops startup with an exception rather than continuing
            // without a filter. The per-API helpers catch their own exceptions, so this mostly
            // covers errors outside them.
            throw new RuntimeException("CRITICAL: Failed to configure serialization filter - system is vulnerable", e);
        }
    }
    
    /**
     * Try to set filter using Java 8 backport API (sun.misc.ObjectInputFilter).
     * Uses reflection to avoid compile-time dependency - class only exists in Java 8 runtime.
     * Wraps the pattern filter with a proxy that adds rejection logging.
     */
    private static boolean trySetJava8BackportFilter(String pattern) {
        try {
            // ClassNotFoundException here means this runtime has no backport API. That is a quiet
            // false result, while other reflection failures are logged as warnings.
            Class<?> configClass = Class.forName("sun.misc.ObjectInputFilter$Config");
            Method createFilterMethod = configClass.getMethod("createFilter", String.class);
            // Create the filter
            Object patternFilter = createFilterMethod.invoke(null, pattern);
            
            // Get sun.misc.ObjectInputFilter interface
            Class<?> filterInterface = Class.forName("sun.misc.ObjectInputFilter");
            
            // Wrap the filter with our proxy to add ONLY rejection logging
            LoggingObjectInputFilterHandler handler = new LoggingObjectInputFilterHandler(patternFilter);
            // The proxy is defined in the interface's own class loader, which is the bootstrap
            // loader for JDK types. This keeps the proxy visible wherever the JDK resolves
            // ObjectInputFilter.
            Object loggingFilter = Proxy.newProxyInstance(
                filterInterface.getClassLoader(),
                new Class[]{filterInterface},
                handler
            );
            
            // Set the wrapped filter
            Method setSerialFilterMethod = configClass.getMethod("setSerialFilter", filterInterface);
            // The filter is set JVM-wide, so it applies to every ObjectInputStream without its own
            // filter, once per process.
            setSerialFilterMethod.invoke(null, loggingFilter);
            
            CFLogs.SERVER_LOG.info(
                "[SerializationFilterManager] Successfully set ObjectInputFilter using Java 8 backport (sun.misc) with logging"
            );
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.warn(
                "[SerializationFilterManager] Failed to set Java 8 backport filter: " + e.getMessage()
            );
            return false;
        }
    }
    
    /**
     * Try to set filter using Java 9+ standard API (java.io.ObjectInputFilter).
     * Uses reflection to avoid compile-time dependency.
     * Wraps the pattern filter with a proxy that adds rejection logging.
     */
    private static boolean trySetJava9Filter(String pattern) {
        try {
            Class<?> configClass = Class.forName("java.io.ObjectInputFilter$Config");
            Method createFilterMethod = configClass.getMethod("createFilter", String.class);
            // Create the filter
            Object patternFilter = createFilterMethod.invoke(null, pattern);
            
            // Get java.io.ObjectInputFilter interface
            Class<?> filterInterface = Class.forName("java.io.ObjectInputFilter");
            
            // Wrap the filter with our proxy to add ONLY rejection logging
            LoggingObjectInputFilterHandler handler = new LoggingObjectInputFilterHandler(patternFilter);
            Object loggingFilter = Proxy.newProxyInstance(
                filterInterface.getClassLoader(),
                new Class[]{filterInterface},
                handler
            );
            
            // Set the wrapped filter
            Method setSerialFilterMethod = configClass.getMethod("setSerialFilter", filterInterface);
            // On the JDK, setSerialFilter throws IllegalStateException when a filter was already
            // set, for example from jdk.serialFilter at JVM start. That is caught below and turned
            // into false.
            setSerialFilterMethod.invoke(null, loggingFilter);
            
            CFLogs.SERVER_LOG.info(
                "[SerializationFilterManager] Successfully set ObjectInputFilter using Java 9+ standard API (java.io) with logging"
            );
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.warn(
                "[SerializationFilterManager] Failed to set Java 9+ filter: " + e.getMessage()
            );
            return false;
        }
    }
    
    /**
     * Force override an existing serial filter by using reflection to access internal JVM fields.
     * This is used when an existing filter is detected and we want to override it.
     * Wraps the pattern filter with a proxy that adds rejection logging.
     */
    private static void forceSetSerialFilter(String pattern) {
        boolean success = false;
        Exception lastException = null;
        
        try {
            Class<?> configClass = Class.forName("java.io.ObjectInputFilter$Config");
            Method createFilterMethod = configClass.getMethod("createFilter", String.class);
            // Create the filter
            Object patternFilter = createFilterMethod.invoke(null, pattern);
            
            // Get java.io.ObjectInputFilter interface
            Class<?> filterInterface = Class.forName("java.io.ObjectInputFilter");
            
            // Wrap the filter with our proxy to add ONLY rejection logging
            LoggingObjectInputFilterHandler handler = new LoggingObjectInputFilterHandler(patternFilter);
            Object loggingFilter = Proxy.newProxyInstance(
                filterInterface.getClassLoader(),
                new Class[]{filterInterface},
                handler
            );
            
            // Directly set the serialFilter field (bypassing the "only set once" restriction)
            Field f = configClass.getDeclaredField("serialFilter");
            f.setAccessible(true);
            f.set(null, loggingFilter);
            
            CFLogs.SERVER_LOG.info("[SerializationFilterManager] Forced override using Java 9+ API (java.io) with logging");
            success = true;
        } catch (ClassNotFoundException e) {
            // Java 9+ class not found, try Java 8 backport
        } catch (Exception e) {
            lastException = e;
        }
        
        // The backport is tried only when the java.io attempt did not succeed. lastException holds
        // whichever attempt failed last.
        if (!success) {
            try {
                Class<?> configClass = Class.forName("sun.misc.ObjectInputFilter$Config");
                Method createFilterMethod = configClass.getMethod("createFilter", String.class);
                // Create the filter
                Object patternFilter = createFilterMethod.invoke(null, pattern);
                
                // Get sun.misc.ObjectInputFilter interface
                Class<?> filterInterface = Class.forName("sun.misc.ObjectInputFilter");
                
                // Wrap the filter with our proxy to add ONLY rejection logging
                LoggingObjectInputFilterHandler handler = new LoggingObjectInputFilterHandler(patternFilter);
                Object loggingFilter = Proxy.newProxyInstance(
                    filterInterface.getClassLoader(),
                    new Class[]{filterInterface},
                    handler
                );
                
                // Directly set the serialFilter field (bypassing the "only set once" restriction)
                Field f = configClass.getDeclaredField("serialFilter");
                f.setAccessible(true);
                f.set(null, loggingFilter);
                
                CFLogs.SERVER_LOG.info("[SerializationFilterManager] Forced override using Java 8 backport (sun.misc) with logging");
                success = true;
            } catch (ClassNotFoundException e) {
                CFLogs.SERVER_LOG.error("[SerializationFilterManager] ObjectInputFilter API not available in this Java version");
            } catch (Exception e) {
                lastException = e;
            }
        }
        
        // Any failure here surfaces as a RuntimeException. The caller catches it and logs a
        // warning instead of stopping startup.
        if (!success) {
            String message = "[SerializationFilterManager] Failed to force override serial filter";
            if (lastException != null) {
                CFLogs.SERVER_LOG.error(message + ": " + lastException.getMessage(), lastException);
                throw new RuntimeException(message, lastException);
            } else {
                CFLogs.SERVER_LOG.error(message + ": ObjectInputFilter API not available");
                throw new RuntimeException(message + ": ObjectInputFilter API not available");
            }
        }
    }

    
    /**
     * Returns the default whitelisted packages for serialization filtering.
     */
    private static String getDefaultWhitelistedPackages() {
        // Returns the same constant string that loadJavaSerializationFilter uses as its base.
        return DEFAULT_WHITELISTED_PACKAGES;
    }

    /**
     * Checks if default deserialization blocking is enabled.
     * 
     * @return true if default blocking is enabled, false otherwise
     */
    private static boolean isDefaultDeserializationBlocking() {
        return DEFAULT_DESERIALIZATION_BLOCKING;
    }
}
