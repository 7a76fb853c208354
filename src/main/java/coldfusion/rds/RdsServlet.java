/*
 * Handles RDS POST requests and hands each one to a subclass's processCmd. doPost runs the admin
 * IP check, wraps the request and response, refuses the call when RDS is disabled, checks
 * credentials when RDS security is on, and picks whether processCmd gets an AuthorizedUser or
 * null. A thread-local flag is set only just before processCmd and cleared in a finally block, so
 * getAuthenticated reports true only on that thread during processing. Any failure is logged and
 * recorded on the response, and every path that reaches the wrappers ends with the response
 * finished and both wrappers reset.
 */
package coldfusion.rds;

import coldfusion.filter.IPFilterUtils;
import coldfusion.security.AuthorizedUser;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RdsServlet extends HttpServlet implements RdsGlobals
{
    private static final long serialVersionUID = 1;
    /**
     * Per-thread flag read by getAuthenticated; it is set only inside doPost and always removed
     * before doPost returns normally.
     */
    private static ThreadLocal<Boolean> authenticated = new ThreadLocal<Boolean>();

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // Runs before any RDS wrapper is built or any credential is read.
        IPFilterUtils.checkAdminAccess(request);
        
        RdsRequestImpl rdsReq = new RdsRequestImpl();
        RdsResponseImpl rdsResp = new RdsResponseImpl();

        rdsReq.init(request);
        rdsResp.init(response);
        
        // A disabled service ends with RDS_ACCESS_DENIED, metadata "0" and the usual finish, and
        // never reaches processCmd; a failed login below ends the same way.
        if (!checkRdsAccessAllowed()) {
            String errorMsg = RB.getString(this, "RdsServlet.AccessDenied");
            log(errorMsg);
            rdsResp.setError(RDS_ACCESS_DENIED, errorMsg, null);
            rdsResp.addMetaData("0");
            doPostProcessCmd(rdsReq, rdsResp);
            return;
        }

        SecurityService securityService;
        try {
            securityService = ServiceFactory.getSecurityService();
            
            // Without RDS security, or when isSecure is false, processCmd runs with a null user
            // and no password check.
            if (securityService.isRdsSecurityEnabled() && this.isSecure()) 
            {
                String reqPassword = rdsReq.getPassword();
                String reqUsername = rdsReq.getUserName();
                if (!checkAuthorization(reqUsername, reqPassword)) {
                    String errorMsg = RB.getString(this, "RdsServlet.AccessDenied");
                    this.log(errorMsg);
                    rdsResp.setError(RDS_ACCESS_DENIED, errorMsg, null);
                    rdsResp.addMetaData("0");
                    doPostProcessCmd(rdsReq, rdsResp);
                    return;
                }
                
                boolean checkUserPermission = false;

                // In single-password mode the user is always null. In per-user mode, a blank name,
                // "*" or the root admin id (any case) also gets null, and any other name gets its
                // AuthorizedUser.
                if (!securityService.getUseSingleRdsPassword())
                {
                    if (reqUsername == null || reqUsername.equals("") || reqUsername.equals("*")
                            || reqUsername.equalsIgnoreCase(securityService.getRootAdminUserId()))
                    {
                        checkUserPermission = false;
                    }
                    else
                    {
                        checkUserPermission = true;
                    }
                }

                if (checkUserPermission)
                {
                    setAuthenticated();
                    processCmd(rdsReq, rdsResp, securityService.getAuthorizedUser(reqUsername));
                }
                else
                {
                    setAuthenticated();
                    processCmd(rdsReq, rdsResp, null);
                }
            } else {
                setAuthenticated();
                processCmd(rdsReq, rdsResp, null);
            }
        } 
        catch (Throwable th) {
            log(th.getMessage(),th);
            rdsResp.setError(th);
        }
        finally {
            // Cleared in finally so a reused container thread never carries the flag into another
            // request.
            removeAuthenticated();
        }
        doPostProcessCmd(rdsReq, rdsResp);
    }

    protected abstract void processCmd(RdsRequest rdsReq, RdsResponse rdsResp, AuthorizedUser user)
            throws ServletException, IOException;
            
    /**
     * Finishes the response before resetting either wrapper.
     */
    private void doPostProcessCmd(RdsRequestImpl request,
            RdsResponseImpl response) 
            throws IOException, ServletException
    {
        response.finish();
        request.reset();
        response.reset();
    }

    /**
     * Checks the servlet's own parameter first and falls back to the context-wide one of the same
     * name.
     */
    public String getInitParameter(String name)
    {
        String result = getServletConfig().getInitParameter(name);
        if (result == null) result = getServletContext().getInitParameter(name);
        return result;
    }

    public String getRequiredInitParameter(String name) throws ServletException {
		String result = getInitParameter(name);
		if (result == null) {
			// The name is HTML-encoded before it goes into the message.
			throw new ServletException(RB.getString(this, "RdsServlet.MissingRequiredInitParameter", ESAPIUtils.encodeForHTML(name, false)));
		}
		return result;
	}

	/**
	 * Similar to {@link RdsServlet#getRequiredInitParameter(String)} but parses the init parameter
	 * as an int.
	 *
	 * @param name The name of the required init parameter to get.
	 * @return The value as an int.
	 */
	public int getRequiredInitParameterAsInt(String name)
			throws ServletException {
		String result = getRequiredInitParameter(name);
		try {
			return Integer.parseInt(result);
		}
		catch (NumberFormatException e) {
			throw new ServletException(RB.getString(this, "RdsServlet.InitParameterNotAnInt", ESAPIUtils.encodeForHTML(name, false)));
		}
	}
    
    /**
     * A null password fails at once; in single-password mode the username is ignored.
     */
    public boolean checkAuthorization(String username, String password) { 
		if (password == null) {
			return false;
		}
        
		if (ServiceFactory.getSecurityService().getUseSingleRdsPassword()) {
			return checkPassword(password);
		} else { 
			return checkUsernamePassword(username, password);
		}
	}
    
    private boolean checkRdsAccessAllowed() {
        boolean localRdsAccessAllowed = true;

        SecurityService securityService = ServiceFactory.getSecurityService();

		if (!securityService.isRdsEnabled()) {
			localRdsAccessAllowed = false;
		}
        
        return localRdsAccessAllowed;
    }

    /**
     * Tries the password as sent, then as decrypted by Encryptor, so either form is accepted; a
     * failed decryption counts as a wrong password.
     */
    protected boolean checkPassword(String pw) {
        SecurityService securityService = ServiceFactory.getSecurityService();
		if (securityService.checkRdsPassword(pw)) {
			return true;
		} else {
            try {
			    pw = Encryptor.decrypt(pw);
			    if (!securityService.checkRdsPassword(pw)) {
			        return false;
			    }
            } catch (Throwable th) {
                return false;
			}
		}
		return true;
	}

    /**
     * Uses the same two tries as checkPassword; canAccessRDS is asked only after the credentials
     * match, and any exception leaves the result false.
     */
    protected boolean checkUsernamePassword(String userName, String pw) {
        boolean isValid = false;
        
        SecurityService securityService = ServiceFactory.getSecurityService();
        try {
			if (securityService.checkRDSUserIdPassword(userName, pw, false)) {
			    isValid = true;
			} else {
				pw = Encryptor.decrypt(pw);
			    if (securityService.checkRDSUserIdPassword(userName, pw, false)) {
			        isValid = true;
                }
            }
        } catch (Throwable th) {
            // Any failure leaves the credentials invalid.
        }
        
        if (isValid) {
            isValid = securityService.canAccessRDS(userName);
        }
        return isValid;
	}

    /**
     * Context parameters go in first, so a servlet parameter of the same name replaces them, the
     * same order getInitParameter uses.
     */
    public Properties getInitParameters()
    {
        Properties props = new Properties();
        ServletContext ctx = getServletContext();
        ServletConfig cfg = getServletConfig();
        Enumeration names = ctx.getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            props.put(name, ctx.getInitParameter(name));
        }
        names = cfg.getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            props.put(name, cfg.getInitParameter(name));
        }
        return props;
    }
    

    /**
     * Package-private, so a subclass in this package may override it to skip the credential check
     * in doPost.
     */
    boolean isSecure() {
        return true;
    }
    
    private static void setAuthenticated() {
        authenticated.set(Boolean.TRUE);
    }

    private static void removeAuthenticated() {
        authenticated.remove();
    }
    
    /**
     * True only while doPost is running processCmd on the calling thread; false on any other
     * thread or at any other time.
     */
    public static boolean getAuthenticated() {
        Boolean auth = authenticated.get();
        if(auth != null && auth == true) {
            return true;
        } else {
            return false;
        }
    }
    
}
