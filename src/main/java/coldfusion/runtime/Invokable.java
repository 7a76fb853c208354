package coldfusion.runtime;

import javax.servlet.jsp.PageContext;

/**
 * An object whose methods CFML code calls by name.
 */
public interface Invokable {
   /**
    * Declared to throw Throwable, so callers must handle any error, checked or not.
    */
   Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable;
}
