/*
 * Checks strings before they go into SequeLink commands or input-file paths, and rejects values
 * that are too long or contain control characters. quoteForSequeLink wraps a checked value in
 * whichever quote character it does not contain. resolveInputFilePath turns a checked DSN into a
 * SHA-256-named file inside the admin directory. Every rejection is logged to the security log and
 * thrown as InvalidSequeLinkValueException.
 */
package coldfusion.sql;

import coldfusion.log.CFLogs;
import coldfusion.runtime.DatabaseException;
import coldfusion.util.Hex;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Adds the SequeLink-specific guards required by SequeLink.exe file layout and command structure.
 */
public final class SequeLinkCommandValidator {

	/**
	 * Limit on the number of chars in a raw value, checked before quoting or hashing.
	 */
	private static final int MAX_LENGTH = 150;
	private static final String INPUT_FILE_PREFIX = "cf-sequelink-";

	private SequeLinkCommandValidator() {
	}

	/**
	 * Quote a value only when SequeLink can consume it as a single token.
	 */
	public static String quoteForSequeLink( String value, String fieldName ) {
		// A null value is treated as empty, so it comes back as ''. For example, O'Brien becomes
		// "O'Brien" and abc becomes 'abc'.
		String safeValue = validateRawValue( value, fieldName );
		boolean hasSingleQuote = false;
		boolean hasDoubleQuote = false;
		for ( int i = 0; i < safeValue.length(); i++ ) {
			char c = safeValue.charAt( i );
			hasSingleQuote |= c == '\'';
			hasDoubleQuote |= c == '"';
		}
		// No escape is applied, so a value holding both quote characters cannot be delimited and
		// is rejected.
		if ( hasSingleQuote && hasDoubleQuote )
			throw rejected( fieldName + " contains both a single quote and a double quote." );

		char delimiter = hasSingleQuote ? '"' : '\'';
		return delimiter + safeValue + delimiter;
	}

	/**
	 * Resolves the input file for a DSN inside the admin directory. The file name is
	 * derived from a SHA-256 hash of the DSN.
	 */
	public static String resolveInputFilePath( String baseDirectory, String dsn, String fieldName ) {
		String safeDsn = validateRawValue( dsn, fieldName );
		// Unlike quoting, an empty or null DSN is not allowed here.
		if ( safeDsn.isEmpty() )
			throw rejected( fieldName + " must not be empty." );

		// Because the name is a hash, the file name depends only on the DSN text and contains no
		// characters taken from it; the same DSN always maps to the same file.
		String inputFileName = createInputFileName( safeDsn );
		File inputFile = new File( baseDirectory, inputFileName );
		try {
			// An IOException from the containment check or from canonicalizing the path is logged
			// and rethrown as the validation exception, with its cause attached.
			if ( !Utils.isWithinBase( inputFile, baseDirectory ) )
				throw rejected( fieldName + " resolves outside the SequeLink admin directory." );
			return inputFile.getCanonicalPath();
		} catch ( IOException e ) {
			String reason = fieldName + " does not resolve to a valid SequeLink input file.";
			CFLogs.SECURITY_LOG.error( "SequeLink path validation failed: " + reason, e );
			throw new InvalidSequeLinkValueException( reason, e );
		}
	}

	private static String createInputFileName( String dsn ) {
		try {
			// The DSN is hashed as UTF-8 bytes; Java platforms are required to provide SHA-256, so
			// the catch below should not normally run.
			byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( dsn.getBytes( StandardCharsets.UTF_8 ) );
			return INPUT_FILE_PREFIX + Hex.bytesToHex( digest ) + ".inp";
		} catch ( NoSuchAlgorithmException e ) {
			String message = "SHA-256 is unavailable for SequeLink input filename generation.";
			CFLogs.SERVER_LOG.error( message, e );
			throw new IllegalStateException( message, e );
		}
	}

	private static String validateRawValue( String value, String fieldName ) {
		String safeValue = value == null ? "" : value;
		if ( safeValue.length() > MAX_LENGTH )
			throw rejected( fieldName + " must be " + MAX_LENGTH + " characters or fewer." );

		for ( int i = 0; i < safeValue.length(); i++ ) {
			char c = safeValue.charAt( i );
			// Below 0x20 covers tab, CR and LF; 0x7f is DEL.
			if ( c < 0x20 || c == 0x7f )
				throw rejected( fieldName + " contains a line break or control character." );
		}
		return safeValue;
	}

	/**
	 * Returns the exception rather than throwing it, so callers write throw rejected(...) and the
	 * compiler sees the branch end.
	 */
	private static InvalidSequeLinkValueException rejected( String reason ) {
		CFLogs.SECURITY_LOG.warn( "SequeLink validation rejected input: " + reason );
		return new InvalidSequeLinkValueException( reason );
	}

	/**
	 * Thrown when a value is rejected for use in a SequeLink command or input file path.
	 */
	public static class InvalidSequeLinkValueException extends DatabaseException {
		/**
		 * Holds the rejection message; the one-argument constructor passes no message or cause to
		 * DatabaseException.
		 */
		public String reason;

		InvalidSequeLinkValueException( String reason ) {
			this.reason = reason;
		}

		InvalidSequeLinkValueException( String reason, Throwable cause ) {
			super( cause );
			this.reason = reason;
		}
	}
}
