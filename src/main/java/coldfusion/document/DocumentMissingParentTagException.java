/*
 * Application error raised when a required parent tag is missing; it carries no fields.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentMissingParentTagException extends ApplicationException {
}
