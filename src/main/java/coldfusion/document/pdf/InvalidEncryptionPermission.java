package coldfusion.document.pdf;

/**
 * A permission that 40-bit encryption cannot carry.
 */
public class InvalidEncryptionPermission extends Exception {
}
