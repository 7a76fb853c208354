/*
 * Application error raised when an encryption permission is not allowed; it carries no fields.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentNotAllowedEncryptionPermission extends ApplicationException {
}
