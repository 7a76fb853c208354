/*
 * An application exception whose message always comes from this class's resource bundle entry, not
 * from any stored text.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

public class DocumentSrcOutboundUrlBlockedException extends ApplicationException {

	private static final long serialVersionUID = 1L;

	public String getMessage() {
		return RB.getString(DocumentSrcOutboundUrlBlockedException.class, "CFContentLoader.outboundUrlBlocked");
	}

}
