/*
 * Checks and resolves the file paths RDS clients send so that, while protection is on, file access
 * stays under the server install root. resolveCanonical first runs text-only checks on the raw
 * string (length, control characters, dot segments, up to three percent-decoding passes, an
 * NFKC-folded form and, on Windows servers, Windows path syntax), then resolves the path through
 * symbolic links and requires the real result to sit under the install root. openRead and
 * openWrite recheck the parent's real location just before opening and do not follow a link as the
 * last component. The install root is derived once from the runtime root directory and cached,
 * unless a test override is set. Each rejection from resolveCanonical goes to the security log
 * with a sanitised copy of the path.
 */
package coldfusion.rds;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

final class RdsFileSecurity {
	
	/**
	 * When this system property is "true", resolution skips the Windows syntax and install-root
	 * checks and the stream openers skip their checks; the other text checks still run.
	 */
	static final String DISABLE_FILE_PROTECTION_PROPERTY = "coldfusion.rds.security.disableFileProtection";
	
	private static final int MAX_PATH_LENGTH = 4096;
	
	/**
	 * Catches multiply encoded input: "%252e%252e" becomes "%2e%2e" on the first pass and ".." on
	 * the second, which rejectUnsafe then refuses.
	 */
	private static final int MAX_DECODE_PASSES = 3;
	
	/**
	 * Caps how many trailing names toRealPathAllowingMissing may queue while walking up to an
	 * existing ancestor.
	 */
	private static final int MAX_MISSING_COMPONENTS = 32;
	
	private static final String WINDOWS_ILLEGAL_CHARS = "<>\"|?*";
	
	/**
	 * Matched against a whole base name with matches(), ignoring case, and also covers the
	 * superscript digits one to three.
	 */
	private static final Pattern WINDOWS_RESERVED_NAME = Pattern
			.compile("(?i)(CON|PRN|AUX|NUL|COM[1-9\u00b9\u00b2\u00b3]|LPT[1-9\u00b9\u00b2\u00b3])");
	
	/**
	 * Filled lazily by getInstallRoot; concurrent first calls may each derive it and store the
	 * same value.
	 */
	private static volatile Path installRoot = null;
	
	private static volatile Path installRootOverride = null;
	
	private RdsFileSecurity() {
	}
	
	/**
	 * Read on every call, so a change to the property applies to the next resolution or open.
	 */
	static boolean isFileProtectionEnforced() {
		return !Boolean.getBoolean(DISABLE_FILE_PROTECTION_PROPERTY);
	}
	
	/**
	 * Any IOException, including an unavailable install root, is logged before the same exception
	 * is rethrown.
	 */
	static File resolveCanonical(String path) throws IOException {
		try {
			return doResolveCanonical(path);
		}
		catch (IOException e) {
			auditRejection(path, e);
			throw e;
		}
	}
	
	/**
	 * Lexical checks run on the raw string before drive-letter normalisation, so they see exactly
	 * what the client sent.
	 */
	private static File doResolveCanonical(String path) throws IOException {
		boolean enforce = isFileProtectionEnforced();
		
		validateLexically(path, enforce);
		String normalized = normalizeDriveLetter(path);
		
		if (!enforce) {
			return new File(normalized).getCanonicalFile();
		}
		return resolveWithinInstallRoot(normalized);
	}
	
	// Inserts a separator after a bare drive letter, e.g. "c:path" becomes "c:\path".
	static String normalizeDriveLetter(String name) {
		// "c:" becomes "c:" plus a separator and "c:x" becomes "c:" plus a separator plus "x";
		// "c:\x", "c:/x" and one-character names come back unchanged.
		if (name != null && name.length() > 1 && name.charAt(1) == ':'
				&& (name.length() == 2 || (name.charAt(2) != '\\' && name.charAt(2) != '/'))) {
			return name.substring(0, 2) + File.separator + name.substring(2);
		}
		return name;
	}
	
	static File getInstallRootFile() throws IOException {
		return getInstallRoot().toFile();
	}
	
	/**
	 * The file was resolved earlier, so a directory on its path may have been replaced in between;
	 * the parent is rechecked right before opening.
	 */
	static InputStream openRead(File file) throws IOException {
		if (!isFileProtectionEnforced()) {
			return new FileInputStream(file);
		}
		assertParentStillContained(file);
		return Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS);
	}
	
	/**
	 * Compares the parent's real path, so a parent that is now a link out of the root fails.
	 * Path.startsWith compares whole names: "/opt/cf2" does not start with "/opt/cf". A missing
	 * parent counts as an invalid path.
	 */
	private static void assertParentStillContained(File file) throws IOException {
		Path abs = file.toPath().toAbsolutePath();
		Path parent = abs.getParent();
		if (parent == null) {
			throw reject("RdsFileSecurity.InvalidPath");
		}
		Path realParent;
		try {
			realParent = parent.toRealPath();
		}
		catch (NoSuchFileException e) {
			throw reject("RdsFileSecurity.InvalidPath");
		}
		if (!realParent.startsWith(getInstallRoot())) {
			throw reject("RdsFileSecurity.OutsideRoot");
		}
	}
	
	static OutputStream openWrite(File file) throws IOException {
		if (!isFileProtectionEnforced()) {
			return new FileOutputStream(file);
		}
		// Creates the file or truncates an existing one; NOFOLLOW_LINKS keeps a link as the last
		// component from being followed.
		List<OpenOption> options = new ArrayList<>();
		options.add(StandardOpenOption.CREATE);
		options.add(StandardOpenOption.TRUNCATE_EXISTING);
		options.add(StandardOpenOption.WRITE);
		options.add(LinkOption.NOFOLLOW_LINKS);
		assertParentStillContained(file);
		return Files.newOutputStream(file.toPath(), options.toArray(new OpenOption[0]));
	}
	
	/**
	 * Only the raw string continues to resolution; the decoded forms are used just for checking.
	 * Decoding stops early once a pass changes nothing.
	 */
	private static void validateLexically(String path, boolean enforce) throws IOException {
		if (path == null || path.isEmpty() || path.length() > MAX_PATH_LENGTH) {
			throw reject("RdsFileSecurity.InvalidPath");
		}
		
		rejectUnsafe(path, true);
		
		String decoded = path;
		for (int i = 0; i < MAX_DECODE_PASSES; i++) {
			String next = percentDecode(decoded);
			if (next.equals(decoded)) {
				break;
			}
			decoded = next;
			rejectUnsafe(decoded, true);
		}
		
		// Windows syntax is only validated under enforcement on a Windows server.
		if (enforce && File.separatorChar == '\\') {
			// Given the raw path, not a decoded form.
			rejectWindowsSyntax(path);
		}
	}
	
	/**
	 * NUL has its own message. U+FFFD is refused because percentDecode produces it for byte runs
	 * that are not valid UTF-8.
	 */
	private static void rejectUnsafe(String s, boolean rejectReplacementChar) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == 0) {
				throw reject("RdsFileSecurity.NullByteRejected");
			}
			if (c < 0x20 || c == 0x7F || (rejectReplacementChar && c == '\uFFFD')) {
				throw reject("RdsFileSecurity.InvalidCharacters");
			}
		}
		
		if (containsTraversalSegment(s)) {
			throw reject("RdsFileSecurity.TraversalRejected");
		}
		
		// Re-check controls and traversal on the NFKC form, which can fold compatibility characters into dots or separators.
		String folded = Normalizer.normalize(s, Normalizer.Form.NFKC);
		// Folding is rechecked only when it changed the string.
		if (!folded.equals(s)) {
			for (int i = 0; i < folded.length(); i++) {
				char c = folded.charAt(i);
				if (c < 0x20 || c == 0x7F) {
					throw reject("RdsFileSecurity.InvalidCharacters");
				}
			}
			if (containsTraversalSegment(folded)) {
				throw reject("RdsFileSecurity.TraversalRejected");
			}
		}
	}
	
	/**
	 * Backslash counts as a separator on every platform. Drive normalisation first splits "c:.."
	 * into "c:" and "..", so the dot segment is found.
	 */
	private static boolean containsTraversalSegment(String path) {
		String p = normalizeDriveLetter(path).replace('\\', '/');
		for (String segment : p.split("/", -1)) {
			if (isDotSegment(segment)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True for a segment of two or more characters made only of dots and spaces with at least one
	 * dot, such as "..", "..." or ". ."; a lone "." passes.
	 */
	private static boolean isDotSegment(String segment) {
		if (segment.length() < 2) {
			return false;
		}
		boolean hasDot = false;
		for (int i = 0; i < segment.length(); i++) {
			char c = segment.charAt(i);
			if (c == '.') {
				hasDot = true;
			}
			else if (c != ' ') {
				return false;
			}
		}
		return hasDot;
	}
	
	/**
	 * A run of adjacent escapes is decoded as one UTF-8 byte sequence, so "%C3%A9" yields one
	 * character. A '%' not followed by two hex digits is copied as is.
	 */
	private static String percentDecode(String s) {
		if (s.indexOf('%') < 0) {
			return s;
		}
		StringBuilder out = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			if (isPercentEscape(s, i)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				while (isPercentEscape(s, i)) {
					bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 3;
				}
				out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			}
			else {
				out.append(s.charAt(i++));
			}
		}
		return out.toString();
	}
	
	/**
	 * "i + 2 < length" ensures both hex digits exist: for "%2e", i = 0 and 2 < 3.
	 */
	private static boolean isPercentEscape(String s, int i) {
		return i + 2 < s.length() && s.charAt(i) == '%' && Character.digit(s.charAt(i + 1), 16) >= 0
				&& Character.digit(s.charAt(i + 2), 16) >= 0;
	}
	
	/**
	 * Rejects UNC or device prefixes, any colon except a drive colon after a leading letter, and
	 * the characters < > " | ? *. It also rejects segments ending in a dot or space and reserved
	 * device base names, so "aux.txt" and "con .log" fail.
	 */
	private static void rejectWindowsSyntax(String path) throws IOException {
		String p = path.replace('/', '\\');
		
		if (p.startsWith("\\\\")) {
			throw reject("RdsFileSecurity.UnsupportedPath");
		}
		
		for (int colon = p.indexOf(':'); colon >= 0; colon = p.indexOf(':', colon + 1)) {
			if (colon != 1 || !Character.isLetter(p.charAt(0))) {
				throw reject("RdsFileSecurity.UnsupportedPath");
			}
		}
		for (int i = 0; i < p.length(); i++) {
			if (WINDOWS_ILLEGAL_CHARS.indexOf(p.charAt(i)) >= 0) {
				throw reject("RdsFileSecurity.UnsupportedPath");
			}
		}
		
		// Drops a leading drive so "c:" is not checked as a segment; empty and "." segments are
		// skipped.
		String body = (p.length() >= 2 && p.charAt(1) == ':') ? p.substring(2) : p;
		for (String segment : body.split("\\\\", -1)) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			char last = segment.charAt(segment.length() - 1);
			if (last == '.' || last == ' ') {
				throw reject("RdsFileSecurity.UnsupportedPath");
			}
			int dot = segment.indexOf('.');
			String base = (dot >= 0 ? segment.substring(0, dot) : segment).trim();
			if (WINDOWS_RESERVED_NAME.matcher(base).matches()) {
				throw reject("RdsFileSecurity.UnsupportedPath");
			}
		}
	}
	
	private static File resolveWithinInstallRoot(String normalized) throws IOException {
		Path root = getInstallRoot();
		Path absolute;
		try {
			absolute = Paths.get(normalized);
		}
		catch (InvalidPathException e) {
			throw reject("RdsFileSecurity.UnsupportedPath");
		}
		
		// Relative input is refused so the result never depends on the process working directory.
		if (!absolute.isAbsolute()) {
			throw reject("RdsFileSecurity.RelativePathRejected");
		}
		
		// normalize() removes "." and ".." lexically; containment is then judged on the resolved
		// real path, not on the text.
		Path real = toRealPathAllowingMissing(absolute.normalize());
		if (!real.startsWith(root)) {
			throw reject("RdsFileSecurity.OutsideRoot");
		}
		return real.toFile();
	}
	
	/**
	 * Walks up to the nearest existing ancestor, resolves it and re-appends the missing names. For
	 * /r/a/b/c where only /r/a exists, c then b are pushed, the deque reads [b, c], and the result
	 * is real(/r/a)/b/c. A dangling link counts as existing, so its toRealPath failure is
	 * rejected. With no existing ancestor, the path is rejected.
	 */
	private static Path toRealPathAllowingMissing(Path path) throws IOException {
		Deque<Path> missing = new ArrayDeque<>();
		Path existing = path;
		while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
			Path name = existing.getFileName();
			if (name != null) {
				// Limit the number of missing trailing components.
				if (missing.size() >= MAX_MISSING_COMPONENTS) {
					throw reject("RdsFileSecurity.InvalidPath");
				}
				missing.push(name);
			}
			existing = existing.getParent();
		}
		if (existing == null) {
			throw reject("RdsFileSecurity.InvalidPath");
		}
		Path real;
		try {
			real = existing.toRealPath();
		}
		catch (NoSuchFileException e) {
			throw reject("RdsFileSecurity.InvalidPath");
		}
		for (Path name : missing) {
			real = real.resolve(name);
		}
		return real;
	}
	
	/**
	 * The override wins over the cache. A failed derivation is not cached, so the next call tries
	 * again; LinkageError is caught as well as Exception.
	 */
	private static Path getInstallRoot() throws IOException {
		Path override = installRootOverride;
		if (override != null) {
			return override;
		}
		Path root = installRoot;
		if (root == null) {
			try {
				root = deriveInstallRoot(Paths.get(ServiceFactory.getRuntimeService().getRootDir()).toRealPath());
			}
			catch (Exception | LinkageError t) {
				throw new IOException(RB.getString(RdsFileSecurity.class, "RdsFileSecurity.RootUnavailable"), t);
			}
			installRoot = root;
		}
		return root;
	}
	
	/**
	 * Takes the parent of the runtime root, going one level higher when that parent is WEB-INF
	 * (any case): /opt/cf/cfusion gives /opt/cf, /srv/app/WEB-INF/cfusion gives /srv/app. A
	 * filesystem root is returned unchanged.
	 */
	static Path deriveInstallRoot(Path cfusion) {
		Path parent = cfusion.getParent();
		if (parent == null) {
			return cfusion;
		}
		Path parentName = parent.getFileName();
		if (parentName != null
				&& parentName.toString().equalsIgnoreCase("WEB-INF")) {
			Path webapp = parent.getParent();
			return webapp != null ? webapp : parent;
		}
		return parent;
	}
	
	// Test seam: pins the install root and clears the cached one.
	static void setInstallRootForTest(Path root) {
		// Passing null drops the override; clearing the cache makes the next call derive the root
		// afresh.
		installRootOverride = root;
		installRoot = null;
	}
	
	private static void auditRejection(String path, IOException cause) {
		// Logs at most 256 characters and turns controls and DEL into '?', so the path stays on
		// one log line.
		String shown = path == null ? "null" : (path.length() > 256 ? path.substring(0, 256) : path);
		StringBuilder sb = new StringBuilder(shown.length());
		for (int i = 0; i < shown.length(); i++) {
			char c = shown.charAt(i);
			sb.append(c >= 0x20 && c != 0x7F ? c : '?');
		}
		CFLogs.SECURITY_LOG.warn("RDS file access rejected: path=[" + sb + "], reason=[" + cause.getMessage() + "]");
	}
	
	/**
	 * Returns rather than throws, so callers write "throw reject(...)"; the message is looked up
	 * by key.
	 */
	private static IOException reject(String key) {
		return new IOException(RB.getString(RdsFileSecurity.class, key));
	}
}
