/*
 * Application error for a watermark file that is not accepted; it carries no fields.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;

public class DocumentInvalidWaterMarkFileException extends ApplicationException {
}
