package coldfusion.runtime;

/**
 * Ends the page normally (cfabort): what was sent stays sent.
 */
public class AbortException extends RuntimeException {
}
