package coldfusion.runtime;

import coldfusion.cfc.CFCProxy;
import coldfusion.cfc.CFCProxyFilter;
import coldfusion.filter.ExceptionFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.log.CFLogs;
import coldfusion.util.FastHashtable;
import coldfusion.util.RuntimeWrapper;

import java.util.Map;

/**
 *  AppEventInvoker acts as a proxy for invoking Application.cfc's
 *  interesting methods.
 */
public class AppEventInvoker extends CFCProxy {
    
    /**
     * When set, overrides the application name returned by getApplicationName().
     */
    private	String mAppName = null;

    /**
     * Scheduled events only run these two handlers; see isInvocationRequired.
     */
    private static final String ONAPPSTART = "onApplicationStart";
    private static final String ONERROR = "onError";

    /**
     *  Return the default values for Application thisScope.
     */ 
    static Map getAppThisDefaults()
    {
        // These defaults seed the Application "this" scope before Application.cfc's own settings
        // apply. The cookie structs are fresh per call, so instances never share them.
        FastHashtable m = new FastHashtable(10);
        m.put("applicationtimeout", new Integer(AppHelper.getDefaultApplicationTimeout()));
        m.put("sessionmanagement", Boolean.valueOf(false));
        m.put("sessiontimeout", new Integer(AppHelper.getDefaultSessionTimeout()));
        m.put("setdomaincookies", Boolean.valueOf(false));
        m.put("clientmanagement", Boolean.valueOf(false));
        m.put("clientstorage", AppHelper.getDefaultClientStorage());
        m.put("setclientcookies", Boolean.valueOf(true));
        m.put("loginstorage", "cookie");
        m.put("scriptprotect", AppHelper.getScriptProtectList());
        
        m.put("SESSIONCOOKIE" , new Struct());
        m.put("AUTHCOOKIE" , new Struct());        
        return m;
    }

    public AppEventInvoker(String path)
        throws Throwable
    {
        this(path, false);
    }

    /**
     *  Construct the Application CFComponent from the given Application.cfc file.
     */ 
    public AppEventInvoker(String path, boolean directInvoke)
        throws Throwable
    {
        // Try to create a template using the context from the given pagePath.
        super( path, getAppThisDefaults(), directInvoke);

        // Turn off application-level execution.
        this.setApplicationExecution(false);

    }
	/** Return the application name, preferring the one set through setmAppName.
     */
    protected String getApplicationName()
	{
		// The explicitly set name overrides the one from the component when it is not null.
		if(mAppName != null){
				return mAppName;	
			}
	    
	    return super.getApplicationName(); 
	}
	public void setmAppName(String mAppName) {
		this.mAppName = mAppName;
	}

    /**
     * Runs a boolean handler with the remoting flag cleared, and restores the flag even if the
     * handler throws. A missing handler, a null return, or a non-boolean return all count as
     * success. Only an explicit false value fails.
     */
    private boolean invoke(String methodName, Object[] args, FusionContext fContext)
        throws Throwable
    {
        // Skip handlers that do not apply to scheduled events.
        if(!isInvocationRequired(fContext,methodName)) return true;
        // Skipped handlers on scheduler events report success, so the caller carries on.
        boolean rc = false; // assume failure

        //Resetting the IsRemotingCall flag
        boolean isRemoting = fContext.setIsRemoting(false);
        try {
            if (isMethodPresent(methodName)) 
            {
                // call the user specified method                     
                Object retval = template.invoke(methodName, args, fContext.pageContext);

                // A null return value counts as true; a non-boolean one is logged and treated as true.
                try
                {
                    rc = Cast._boolean(retval == null ? Boolean.TRUE : retval);
                }
                catch (Cast.BooleanConversionException e)  // thrown if retval is not a valid boolean
                {
                    CFLogs.APPLICATION_LOG.warn("Error processing the return value from " + methodName + ": " + e.getMessage(), e);
                    rc = true;
                }
            }
            else 
            {
                rc = true;
            }
        }
        finally 
        {
        	fContext.setIsRemoting(isRemoting);
        }
        return rc; 
    }
    
    /**
     * Returns the handler's raw result, or null when the handler is missing or returns nothing. No
     * scheduler-event filtering is applied here.
     */
    private Object invokeWithReturn(String methodName, Object[] args, FusionContext fContext)
    	throws Throwable
	{
    	Object retval = null; // assume failure
	    boolean isRemoting = fContext.setIsRemoting(false);
	    try {
	        if (isMethodPresent(methodName)) 
	        {
	            // call the user specified method                     
	            retval = template.invoke(methodName, args, fContext.pageContext);
	        }
	    }
	    finally 
	    {
	    	fContext.setIsRemoting(isRemoting);
	    }
	    return retval; 
    }
    /**
     * Same as invoke, except that a missing handler yields false. This lets the caller tell "no
     * onMissingTemplate defined" apart from a handler that ran. There is no scheduler-event check.
     */
    private boolean invokeMissingTemplate(String methodName, Object[] args, FusionContext fContext)
        throws Throwable
    {
        boolean rc = false; // assume failure

        //Resetting the IsRemotingCall flag
        boolean isRemoting = fContext.setIsRemoting(false);
        try {
            if (isMethodPresent(methodName)) 
            {
                // call the user specified method                     
                Object retval = template.invoke(methodName, args, fContext.pageContext);

                // A null return value counts as true; a non-boolean one is logged and treated as true.
                try
                {
                    rc = Cast._boolean(retval == null ? Boolean.TRUE : retval);
                }
                catch (Cast.BooleanConversionException e)  // thrown if retval is not a valid boolean
                {
                    CFLogs.APPLICATION_LOG.warn("Error processing the return value from " + methodName + ": " + e.getMessage(), e);
                    rc = true;
                }
            }
            else 
            {
                rc = false;
            }
        }
        finally 
        {
        	fContext.setIsRemoting(isRemoting);
        }
        return rc; 
    }


    /**
     *  Returns true if the named method is present on the template.
     */ 
    public boolean isMethodPresent(String name)
    {
        UDFMethod m = super.getMethod(name);
        return (m != null);
    }


    // -=-=---=-=-= INVOCATION METHODS =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=

    // Aborts are rethrown as they are; other failures are wrapped in an
    // EventHandlerException naming the handler.

    public boolean onApplicationStart(Object[] args, FusionContext fContext)
        throws Throwable
    {
        try
        {
            return invoke(ONAPPSTART, args, fContext);
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
            throw new EventHandlerException(e, ONAPPSTART);
        }
    }

    public void onApplicationEnd(Object[] args)
        throws Throwable
    {
        try 
        {
            if (isMethodPresent("onApplicationEnd"))
            {
                // The destroy-handler overload takes no FusionContext, since application end can
                // run outside any request. The error path below reads the current context only if
                // there is one.
                invoke("onApplicationEnd", args, null, null, null, this);
                // ignore the return value, do NOT check if boolean,
                // do not process value, since this is effectively a destroy handler.
            }
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
        	String pagePath = null;
        	if(FusionContext.getCurrent() != null)
        		pagePath = FusionContext.getCurrent().getPagePath();
        	
        	// Logged here as well as rethrown, because an end event may have no request to report
        	// the error to.
        	CFLogs.APPLICATION_LOG.error(new ExceptionFilter.ApplicationExceptionWrapper(e,pagePath).getMessage(), e);
            throw new EventHandlerException(e, "onApplicationEnd");
        }
    }

    public boolean onRequestStart(Object[] args, FusionContext fContext)
        throws Throwable
    {
        try
        {
            return invoke("onRequestStart", args, fContext);
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
            throw new EventHandlerException(e, "onRequestStart");
        }
    }

    
    public void onRequest(Object[] args, FusionContext fContext)
        throws Throwable
    {
        try
        {
            invoke("onRequest", args, fContext);
            // The aborts and generic exceptions are thrown (propagated) to the
            // framework.
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
            // rethrow the root cause itself when it is an abort.
            if ( e instanceof RuntimeWrapper &&
                 ((RuntimeWrapper) e).getRootCause() != null && 
                 ((RuntimeWrapper) e).getRootCause() instanceof AbortException) {
                throw ((RuntimeWrapper) e).getRootCause();
            }
            throw new EventHandlerException(e, "onRequest");
        }
    }
    
    // If the return type is void, null will be returned.
    public Object OnCfcRequest(Object[] args, FusionContext fContext)
    	throws Throwable
	{
    	Object result = null;
        try
        {
            result = invokeWithReturn("OnCfcRequest", args, fContext); 
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
            throw new EventHandlerException(e, "OnCfcRequest");
        }
        return result;
	}
    
    public Object OnRESTRequest(Object[] args, FusionContext fContext)
	    	throws Throwable
	{
	    	Object result = null;
	        try
	        {
	            result = invokeWithReturn("OnRESTRequest", args, fContext);
	        }
	        catch(AbortException abort)
	        {
	            throw abort;
	        }
	        catch(Throwable e)
	        {
	            throw new EventHandlerException(e, "OnRESTRequest");
	        }
	        return result;
	}

    public void onRequestEnd(Object[] args, FusionContext fContext)
        throws Throwable
    {
        try 
        {
            invoke("onRequestEnd", args, fContext);
            // ignore the return value, do NOT check if boolean,
            // do not process value, since this is effectively a post-handler.
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
            throw new EventHandlerException(e, "onRequestEnd");
        }
    }
    
    public boolean onWebsocketAuthenticate(Object[] args, FusionContext fContext)
    		throws Throwable
	{
        try
        {
            // The CFC method is named onWSAuthenticate, not onWebsocketAuthenticate.
            return invoke("onWSAuthenticate", args, fContext);
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
            throw new EventHandlerException(e, "onWSAuthenticate");
        }
    }

    public void onAbort(Object[] args, FusionContext fContext)
        throws Throwable
    {
        try 
        {
            invoke("onAbort", args, fContext );
            // ignore return value.
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
            throw new EventHandlerException(e, "onAbort");
        }
    }
    

    // returns false when no onMissingTemplate handler is defined
    public boolean onMissingTemplate(Object[] args, FusionContext fContext)
        throws Throwable
    {
        try
        {
            return invokeMissingTemplate("onMissingTemplate", args, fContext);
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
            throw new EventHandlerException(e, "onMissingTemplate");
        }
    }
    
    public void onSessionStart(Object[] args, FusionContext fContext)
        throws Throwable
    {
        try 
        {
            invoke("onSessionStart", args, fContext);
            // ignore return value.
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
            throw new EventHandlerException(e, "onSessionStart");
        }
    }

    public void onSessionEnd(Object[] args)
        throws Throwable
    {
        try 
        {
            if (isMethodPresent("onSessionEnd"))
            {
                // Same destroy-handler pattern as onApplicationEnd: no request context, error
                // logged and rethrown.
                invoke("onSessionEnd", args, null, null, null, this);
                // ignore the return value, do NOT check if boolean,
                // do not process value, since this is effectively a destroy handler.
            }
        }
        catch(AbortException abort)
        {
            throw abort;
        }
        catch(Throwable e)
        {
        	String pagePath = null;
        	if(FusionContext.getCurrent() != null)
        		pagePath = FusionContext.getCurrent().getPagePath();
        	
        	CFLogs.APPLICATION_LOG.error(new ExceptionFilter.ApplicationExceptionWrapper(e,pagePath).getMessage(), e);
            throw new EventHandlerException(e, "onSessionEnd");
        }
    }

    public void onError(Object[] args)
        throws Throwable
    {
        if (isMethodPresent("onError"))
        {
                // Overload for errors outside a request; it is not subject to the scheduler
                // filter, and exceptions are not wrapped.
                invoke("onError", args, null, null, null, this);
            // ignore the return value.
        }
    }
    
    public void onError(Object[] args, FusionContext fContext) throws Throwable
    {
    	// For a scheduler request, the original exception in args[0] is rethrown after the handler
    	// runs, so the scheduler still sees the failure. args must then be non-empty and hold a
    	// Throwable first.
    	invoke("onError", args, fContext);
		if (SchedulerRequestDetection.isSchedulerRequest(fContext))
			throw (Throwable) args[0];
    }

	protected FusionFilter getComponentFilterChain(String fname, Object[] args) throws Throwable
	{
		FusionFilter filter = super.getComponentFilterChain(fname, args);
		// Marks only the first CFCProxyFilter in the chain as an application-event invocation.
		for (FusionFilter tmpFilter = filter; tmpFilter != null; tmpFilter = tmpFilter.next) {
			if (tmpFilter instanceof CFCProxyFilter) {
				((CFCProxyFilter)tmpFilter).setAppEvenInvoker(true);
				break;
			}
		}
		return filter;
	}

	/**
	 * Safeguard against calling methods which are not applicable for scheduled event operation.
	 */
	private boolean isInvocationRequired(FusionContext fContext, String methodName) {
		// Outside scheduled events every handler runs. During one, only onApplicationStart and
		// onError do.
		return (!fContext.isSchedulerEvent() || (ONAPPSTART.equals(methodName) || ONERROR.equals(methodName)));
    }   
}
