/*
 * Wraps a Java class, and optionally an instance of it, so that page code can call its
 * constructors and methods by name through invoke. invoke unwraps the arguments and tries an exact
 * method match through the cached reflector. If that fails it falls back to looser CFML matching
 * with argument conversion, then wraps the result. The instance is created by an init call or,
 * lazily, by the no-argument constructor the first time an instance method is needed. A proxy
 * rebuilt from a JavaProxyWrapper re-runs class-access and permission checks on each use of its
 * class or instance.
 */
package coldfusion.runtime.java;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.DotNetAssemblyNotRegisteredException;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.JavaProxyWrapper;
import coldfusion.runtime.ObjectException;
import coldfusion.runtime.dotnet.DotNetDynamicClassLoader;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import javax.servlet.jsp.PageContext;

public class JavaProxy implements Invokable, Serializable {

	protected Class      mClazz;
	/**
	 * Null until init runs, setInstance is called, or an instance method forces the no-argument
	 * constructor.
	 */
	protected Object     mObject;
	protected Introspectable mReflector;
	/**
	 * Argument array passed to the last successful method call, returned by getOutArgs; invoke
	 * nulls it first, so it stays null after an init call or a failing call.
	 */
	private Object[] mOutArgs = new Object[0];

	private MemoryTrackerProxy memoryTrackerProxy; 

	/**
	 * Key handed to the memory tracker's onReplace after each successful method call.
	 */
	private String name;

	/**
	 * Set when this proxy is restored from a JavaProxyWrapper. This flag controls whether
	 * or not security checks are performed when the proxy is used.
	 */
	private transient boolean useRequiresAuthorization;

	public JavaProxy(Class clazz) {
		mClazz = clazz;
		mReflector = ReflectionCache.get(mClazz);
	}

	public JavaProxy(Object obj) {
		mClazz = obj.getClass();
		mObject = obj;
		mReflector = ReflectionCache.get(mClazz);
	}
	
	/**
	 * Only this constructor sets the flag, so proxies built from a wrapper (the form writeReplace
	 * produces) are checked on every getObject, getClazz, setInstance, invoke and toString.
	 */
	public JavaProxy(JavaProxyWrapper jProxyWrapper) {
		this(jProxyWrapper.getMClazz());
		mObject = jProxyWrapper.getMObject();
		useRequiresAuthorization = true;
	}

	protected JavaProxy() {

	}

	public Object getObject() {
		authorizeUse();
		return mObject;
	}

	public Class getClazz() {
		authorizeUse();
		return mClazz;
	}

	public void setInstance(Object o) {
		authorizeUse();
		mObject = o;
	}

	private void authorizeUse() {
		// Runs no checks unless the flag is set and a FusionContext is current on this thread.
		final FusionContext fusionContext = useRequiresAuthorization ? FusionContext.getCurrent() : null;
		if (fusionContext == null) {
			return;
		}

		// Checks the proxied class, the runtime class of the instance and, for a Class instance,
		// the class it names, then the create-object permission; any failing check throws.
		JavaProxyFactory.checkInternalClassAccess(fusionContext, mClazz.getName());
		if (mObject != null) {
			JavaProxyFactory.checkInternalClassAccess(fusionContext, mObject.getClass().getName());
			// The wrapped object may itself be a Class; check the class it names too
			if (mObject instanceof Class) {
				JavaProxyFactory.checkInternalClassAccess(fusionContext, ((Class)mObject).getName());
			}
		}
		JavaProxyFactory.checkCreateJavaObjectPermission(fusionContext);
	}


	@Override
	public Object invoke(String methodname, Object[] rawArgs, PageContext pageContext) throws Throwable {
		authorizeUse();
		RequestMonitorEventProcessor.onFunctionStart(methodname, null, true);
		// The unwrapped args are used for exact matching and, when no fallback conversion happens,
		// are also the array passed to the method.
		Object[] args = ClassUtility.UnWrap(mClazz, rawArgs);
		Object rc = null;
		mOutArgs = null;

		// init matches in any case, replaces the instance and returns it raw, skipping wrapCustom,
		// the memory tracker and the function-end event.
		if (methodname.equalsIgnoreCase("init")) {
			mObject = CreateObject(args);
			return mObject;
		}else if (methodname.equals("getClass") && rawArgs.length == 0) {
			return mClazz;
		}

		ObjectHandler handler = (ObjectHandler) mReflector;
		// Exact lookup against the unwrapped argument types; null sends the call to the looser
		// fallback below.
		Method m = handler.findMethod(methodname, args);
		if (m != null) {
			// Static methods run with a null target; instance methods force a no-argument
			// construction first, which throws if the class has none.
			if (mObject == null && !Modifier.isStatic(m.getModifiers()))
				createObjectWithDefaultConstructor();
			try {
				rc = m.invoke(mObject, args);
				mOutArgs = args;
			} catch (InvocationTargetException ie) {
				// The thrown exception is recorded against the instance before rethrowing the
				// target's own exception, so page code sees the real cause instead of the
				// reflection wrapper.
				ExceptionCache.push(mObject, ie.getTargetException());
				throw ie.getTargetException();
			} catch (Exception e) {
				ExceptionCache.push(mObject, e);
				throw new MethodExecutionException(methodname, e);
			}
		} else {
			Class clazz = handler.getmClazz();

			// Classes loaded by the .NET dynamic loader always use CFML matching, even when they
			// are interfaces.
			if(clazz.getClassLoader() instanceof	 DotNetDynamicClassLoader)
				m = handler.findMethodUsingCFMLRules(methodname, args);
			else if(handler.getmClazz().isInterface())
			{
				// For interfaces the first declared method whose name matches ignoring case and
				// whose parameter types agree with its generic parameter types is taken; the
				// arguments are only adapted to it below, not checked here.
				java.lang.reflect.Method[] ms = handler.getmClazz().getDeclaredMethods();

				for (java.lang.reflect.Method temp_m : ms) 
				{
					if(temp_m.getName().equalsIgnoreCase(methodname))
					{
						List<java.lang.reflect.Parameter> param_list = Arrays.asList(temp_m.getParameters());
						Type[] genParamTypes = temp_m.getGenericParameterTypes();

						int count = 0;
						boolean found_method = true;

						for (java.lang.reflect.Parameter param : param_list) 
						{
							if(!param.getParameterizedType().equals(genParamTypes[count]))
							{
								found_method = false;
								break;
							}
							count++;
						}
						if(found_method)
						{
							m = temp_m;
							break;
						}
					}
				}
			}
			else 
				m = handler.findMethodUsingCFMLRules(methodname, args);
			// If neither path found a method, the call fails as a method that is not there.
			if (m == null)
				throw new MethodExecutionException(methodname, new NoSuchMethodException(mClazz.getName() + "." + methodname));
			if (mObject == null && !Modifier.isStatic(m.getModifiers()))
				createObjectWithDefaultConstructor();
			try {
				// Converts each argument to the chosen method's parameter type; this converted
				// array, not args, becomes the out-args.
				Object[] cfargs = ClassUtility.ReInterpret(args,
						m.getParameterTypes());
                try {
                    // Lets non-public methods found by the fallback be called.
                    m.setAccessible(true);
                } catch(SecurityException e) {
                    // Ignored; m.invoke() reports an access failure if there is one.
                }
				rc = m.invoke(mObject, cfargs);
				mOutArgs = cfargs;
			} catch (InvocationTargetException ie) {
				ExceptionCache.push(mObject, ie.getTargetException());
				throw ie.getTargetException();
			} catch (Exception e) {
				ExceptionCache.push(mObject, e);
				throw new MethodExecutionException(methodname, e);
			}
		}
		
		// Tells the memory tracker the named object may have changed size after the call.
		if(memoryTrackerProxy != null){
			memoryTrackerProxy.onReplace(getName(), mObject, null);
		}

		// Only results of method calls pass through wrapCustom; init results do not.
		rc = ClassUtility.wrapCustom(rc);

		RequestMonitorEventProcessor.onFunctionEnd(methodname, null,
				TagAttributeList.getInstance("method", methodname).addTagAttribute("isExternal", Boolean.valueOf(true)).getTagAttributes(), true);
		return rc;

	}

	public Object [] getOutArgs() {
		return mOutArgs;
	}

	private Object CreateObject(Object[] args) throws Exception {

		// Mirrors method lookup: exact constructor match first, then CFML matching with argument
		// conversion.
		Constructor c = mReflector.findConstructor(args);

		if (c != null) {
			try {
				mObject = c.newInstance(args);
			} catch (InvocationTargetException e) {
				throw (Exception) e.getTargetException();
			} catch (Exception e) {
				// A .NET class-not-found failure is identified by its class name and reported as
				// an unregistered assembly.
				if (e.getClass().getName().equals("com.jnbridge.jnbcore.DotNetClassNotFoundException")) {
					throw new DotNetAssemblyNotRegisteredException(e);
				}
				throw new JavaObjectInstantiationException(e);
			}
		} else {
			c = mReflector.findConstructorUsingCFMLRules(args);
			if (c == null) {
				// Carries the argument types so the error can list them.
				throw new NoSuchConstructorException(mClazz, args);
			}
			try {
				Object[] cfargs = ClassUtility.ReInterpret(args,
						c.getParameterTypes());
				mObject = c.newInstance(cfargs);
			} catch (InvocationTargetException e) {
				throw (Exception) e.getTargetException();
			} catch (ExpressionException ee) {
				// A failed argument conversion is reported as a parameter problem on init.
				throw new ParameterConversionException("init", ee);
			} catch (Exception e) {
				if (e.getClass().getName().equals("com.jnbridge.jnbcore.DotNetClassNotFoundException")) {
					throw new DotNetAssemblyNotRegisteredException(e);
				}
				throw new JavaObjectInstantiationException(e);
			}
		}
		return mObject;
	}

	private Object createObjectWithDefaultConstructor() {

		try {
			// Needs a declared no-argument constructor; a failure is wrapped with the flag that
			// marks it as coming from the implicit default construction.
			mObject = mClazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			if (e.getClass().getName().equals("com.jnbridge.jnbcore.DotNetClassNotFoundException")) {
				throw new DotNetAssemblyNotRegisteredException(e);
			}
			throw new JavaObjectInstantiationException(true, e);
		}
		return mObject;

	}

	public static class NoSuchConstructorException extends ObjectException {
		public String argTypes;
		private Class clazz;

		public String getClassName() {
			return clazz.getName();
		}

		/**
		 * argTypes joins argument class names, e.g. args ("a", 5) gives "java.lang.String,
		 * java.lang.Integer"; no args gives "".
		 */
		NoSuchConstructorException(Class clazz, Object[] args) {
			this.clazz = clazz;
			if (args.length > 0) {
				StringBuffer bArgTypes = new StringBuffer();
				for (int i = 0; i < args.length; i++) {
					if (i > 0)
						bArgTypes.append(", ");
					bArgTypes.append(args[i].getClass().getName());
				}
				argTypes = bArgTypes.toString();
			} else {
				argTypes = "";
			}
		}
	}


	@Override
	public String toString() {
		// With no instance this returns "Undefined" before any check; an authorization failure
		// yields only the class name, never the instance's text.
		if(mObject==null) return "Undefined";
		try {
			authorizeUse();
		} catch (RuntimeException e) {
			// Not authorized: return only the class name
			return mClazz.getName();
		}
		return mObject.toString();
	}

	public MemoryTrackerProxy getMemoryTrackerProxy() {
		return memoryTrackerProxy;
	}

	public void setMemoryTrackerProxy(MemoryTrackerProxy memoryTrackerProxy) {
		this.memoryTrackerProxy = memoryTrackerProxy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Serialize as a JavaProxyWrapper
	public Object writeReplace() throws NotSerializableException {
		// Only the class and instance are carried; name, memory tracker, out-args and the
		// authorization flag are not written.
		JavaProxyWrapper jProxyWrapper = new JavaProxyWrapper();
		jProxyWrapper.setMClazz(mClazz);
		jProxyWrapper.setMObject(mObject);
		return jProxyWrapper;
	}


}
