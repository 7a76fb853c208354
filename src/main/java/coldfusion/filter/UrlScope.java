/*
 * Fills the URL scope from the request's query string and re-decodes names and values in the
 * chosen charset. fillUrl(request) parses the query string into a cached table of name to value
 * arrays. The private fillUrl rebuilds the scope from that table, so setEncoding can re-decode
 * without the request. Every put records its lower-cased key in filledVariables, and clear empties
 * both stores.
 */
package coldfusion.filter;

import coldfusion.monitor.util.CommonUtil;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.FastHashtable;
import coldfusion.util.HTMLTools;
import coldfusion.util.Key;
import coldfusion.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * Encapsulates a URL scope
 */

public class UrlScope extends LocalScope
{
    /**
     * If no query string has been parsed yet, the cached table is null and the scope is left as it
     * was.
     */
    public void setEncoding(String charset)
	{
        this.charset = charset;
		fillUrl();
    }
    
	private String charset = RuntimeServiceImpl.getDefaultCharset();
    /**
     * Holds the parsed query string, with each name mapped to an array of its raw values.
     */
    private FastHashtable urlHt = null;
    
    public String getEncoding()
	{
        return charset;
    }
    
	// Fills the URL scope from the request's query string. setEncoding()
	// calls fillUrl() again to convert the values according to the new charset.
   protected void fillUrl(HttpServletRequest request)
	{
		String qs = Utils.getQueryString(request);
		if(qs != null && qs.length() > 0)
		{
			// A parse failure is ignored, leaving any previously cached table in place.
			try
			{
				urlHt = HTMLTools.parseQueryString(qs);
			}
			catch(Exception e) { }
		}
		fillUrl();	
    }

	private void fillUrl()
	{
		if (urlHt != null) {
			// Clearing first keeps entries decoded under the old charset from remaining after a
			// re-decode.
			clear();
			try {
				Enumeration eParameters = urlHt.keys();
				Enumeration eValues = urlHt.elements();
				if (eParameters != null && eParameters.hasMoreElements()) {
					FusionContext fusContext = FusionContext.getCurrent();
					List scriptProtect = null;
					SecurityService secSrvc = ServiceFactory.getSecurityService();
					boolean hasNullParam = false;
					if (fusContext != null) {
					    scriptProtect = fusContext.getScriptProtect();
					}
					Set<String> urlKeys= new HashSet<String>();
					while(eParameters.hasMoreElements())
					{
						String parameter_name = (String)eParameters.nextElement();
						String[]parameters= (String[]) eValues.nextElement();
						if (parameters != null)
						{
							// Repeated parameters are joined with commas, so "?a=1&a=2" yields a =
							// "1,2".
							StringBuffer parameter = new StringBuffer();
							for (int i = 0; i < parameters.length; i++)
							{
								if (i > 0)
								{
									parameter.append(",");
								}
								String value = parameters[i];
								// Cross-site protection runs only when the script-protect list
								// includes "URL", and it is applied before charset conversion.
								if (scriptProtect != null && scriptProtect.contains("URL")) {
									value = secSrvc.crossSiteProtectString(parameters[i]);
								}
								parameter.append(convert(value));
							}
							String convParamName = convert(parameter_name);
							put(convParamName,parameter.toString());
							urlKeys.add(convParamName);
							// Once a null key has been seen the flag stays set, and it is reported
							// to the context only after all keys are stored.
							if (!hasNullParam) {
								hasNullParam = CommonUtil.checkNullKey(convParamName);
							}
						}
					}
					addFilledKeys(urlKeys);
					if (hasNullParam && fusContext != null) {
						fusContext.setHasNullParamInURL(true);
					}
				}
			} catch (UnsupportedEncodingException ex) {
				throw new UnsupportedCharacterEncodingException(this.charset);
			}
		}
    }
    
    private String convert(String str) throws UnsupportedEncodingException
	{
		if (charset != null) {
			// The raw text is turned back into ISO-8859-1 bytes and decoded with the charset; for
			// UTF-8, "Ã©" becomes "é".
			return new String(str.getBytes("ISO-8859-1"), charset);
		}
		return str;
    }


	public void clear()
	{
		table.clear();
		filledVariables.clear();
	}

	/*
	 * We add the object being added into filledVariables. This is helpful
	 * in identifying variables that are filled with URL variables.
	 */
	public synchronized Object putInternal(String key, Object value)
	{
		// Keys are recorded in lower case so that later checks of filled variables ignore case.
		Object result = super.putInternal(key, value);
		filledVariables.add(key.toLowerCase());
		return result;
	}

	public synchronized Object putInternal(Key keyObj, Object value)
	{
		Object result = super.putInternal(keyObj, value);
		filledVariables.add(keyObj.getKeyString().toLowerCase());
		return result;
	}

	public static class UnsupportedCharacterEncodingException extends ExpressionException
	{
		public String charset;

		UnsupportedCharacterEncodingException(String charset)
		{
			this.charset = charset;
		}

	}
}
