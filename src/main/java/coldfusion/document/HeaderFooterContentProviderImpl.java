/*
 * Produces header or footer text by running a named page function and returning whatever that
 * function writes as output. getContent ignores its page-number arguments and returns null when no
 * function name was given. Before the call, attribute values from the enclosing function's local
 * scope are merged with the supplied map. The page writer is swapped for a buffer only while the
 * call runs.
 */
package coldfusion.document;

import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class HeaderFooterContentProviderImpl implements HeaderFooterContentProvider {

	private PageContext pageContext;
	private String headerFooterFunc;
	private Map attrs;
	private String charset = RuntimeServiceImpl.getDefaultCharset();

	public HeaderFooterContentProviderImpl(PageContext pageContext, String func, Map attrs) {
		this.pageContext = pageContext;
		this.headerFooterFunc = func;
		this.attrs = attrs;
	}

	@Override
	public String getContent(int currPageNo, int totalPageCount, int sectionPageNo, int totalSectionPageCount) throws Throwable {
		if(headerFooterFunc !=null) {
			return invokeFunction(headerFooterFunc, attrs);
		}
		return null;
	}

	// Runs the UDF with the merged attributes and returns its captured output
	private String invokeFunction(String funcName, Map args) throws Throwable {
		CFPage cfpage = (CFPage) pageContext.getPage();
		args = (args == null ? new HashMap() : args);
		LocalScope funcScope = cfpage.pageContext.getActiveFunctionLocalScope();
		if(funcScope != null) {
			Object attributeValue = funcScope.get(Key.ATTRIBUTE);
			if(attributeValue != null && attributeValue instanceof Map) {
				Map attributes = (Map) attributeValue;
				// Copying into a new map leaves both the scope's attribute map and the caller's
				// map unchanged. putAll lets caller arguments override attributes with the same
				// key, so attribute title=A with argument title=B passes title=B.
				Map tmp = new HashMap(attributes);
				tmp.putAll(args);
				args = tmp;
			}
		}
		UDFMethod meth = (UDFMethod)cfpage._get(funcName);
		try {
			// pushBody sends the function's output into a fresh buffer that getString reads back.
			// popBody in the finally block restores the previous writer even when the function
			// throws.
			BodyContent bodyContent = pageContext.pushBody();
			CFPage._invokeUDF(meth, funcName, cfpage, new Object[]{args});
			return bodyContent.getString();
		} finally {
			pageContext.popBody();
		}
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public String getCharset() {
		return charset;
	}
}
