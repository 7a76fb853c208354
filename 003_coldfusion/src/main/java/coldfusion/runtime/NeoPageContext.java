package coldfusion.runtime;

import javax.servlet.jsp.PageContext;

/**
 * The page context of a CFML request; the engine supplies the implementation.
 */
public abstract class NeoPageContext extends PageContext {
}
