/*
 * Application error raised when a page size is missing; it carries no fields.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentMissingPageSizeException extends ApplicationException {
}
