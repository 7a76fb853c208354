/*
 * Supplies header or footer text by running a named CFML user-defined function once, at
 * construction, and capturing its output as a fixed template. For each page, `getContent`
 * substitutes page and section numbers into copies of that template. The function's arguments are
 * the caller's map layered over the active function's ATTRIBUTE map.
 */
package coldfusion.document;

import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class StaticHeaderFooterContentProvider implements HeaderFooterContentProvider {
	
	private String content;
	private PageContext pageContext;
	/**
	 * Captured once, when the object is created.
	 */
	private String charset = RuntimeServiceImpl.getDefaultCharset();
	
	public StaticHeaderFooterContentProvider(PageContext pageContext, String func, Map attrs) throws Throwable {
		this.pageContext = pageContext;
		this.content = invokeFunction(func, attrs); 
	}
	
	/**
	 * Every call starts from the stored template, so the placeholders survive for later pages. For
	 * example, "Page {currentpagenumber} of {totalpagecount}" with page 3 of 10 returns "Page 3 of
	 * 10".
	 */
	public String getContent(int currPageNo, int totalPageCount,	int sectionPageNo, int totalSectionPageCount) throws Throwable {
		
		String contentToReturn = StringFunc.Replace(content, "{currentpagenumber}", String.valueOf(currPageNo), "ALL", true);
		contentToReturn = StringFunc.Replace(contentToReturn, "{currentsectionpagenumber}", String.valueOf(sectionPageNo), "ALL", true);
		contentToReturn = StringFunc.Replace(contentToReturn, "{totalpagecount}", String.valueOf(totalPageCount), "ALL", true);
		contentToReturn = StringFunc.Replace(contentToReturn, "{totalsectionpagecount}", String.valueOf(totalSectionPageCount), "ALL", true);				
			
		return contentToReturn;
	}
	
	public String getCharset() {
		return charset;
	}
	
	private String invokeFunction(String funcName, Map args) throws Throwable {
		CFPage cfpage = (CFPage) pageContext.getPage();
		
		if(args == null)
			args = new HashMap();	
	
		// Inside a function call, the caller's attributes are copied first and `args` is put over
		// them, so a key present in both takes the value from `args`.
		LocalScope funcScope = cfpage.pageContext.getActiveFunctionLocalScope();
		if(funcScope != null){
			Object attributeValue = funcScope.get(Key.ATTRIBUTE);	
			if(attributeValue != null && attributeValue instanceof Map){
				Map attributes = (Map) attributeValue;
				Map tmp = new HashMap(attributes);			
				tmp.putAll(args);
				args = tmp;				
			}
		}
		
		UDFMethod meth = (UDFMethod) cfpage._get(funcName);		
		BodyContent bodyContent = null;
		try {
			// `pushBody` redirects the UDF's output into `bodyContent`, and `popBody` in `finally`
			// restores the page writer even if the UDF throws.
			bodyContent = pageContext.pushBody();
			CFPage._invokeUDF(meth, funcName, cfpage, new Object[] { args });
			return bodyContent.getString();
		} finally {
			pageContext.popBody();
		}				
	}
}
