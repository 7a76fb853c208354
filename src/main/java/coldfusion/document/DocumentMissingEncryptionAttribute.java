/*
 * Application error raised when an encryption attribute is missing; it carries no fields.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentMissingEncryptionAttribute extends ApplicationException {
}
