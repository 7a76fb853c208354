/*
 * Decides whether a C++ CFX native library path may be loaded. A path is accepted only if it
 * resolves to an absolute, local, printable-ASCII regular file whose real path matches the
 * 'cppcfxlibrarypaths' entries of pathfilter.json. validate returns that real path or throws, and
 * validatePath returns a boolean. One static instance builds its filters lazily, once, and caches
 * a compiled pattern for each filter string. Filter entries are turned into real paths at load
 * time so they compare with the real paths that resolve produces. A system property turns off
 * every check.
 */
package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.runtime.NeoException;
import coldfusion.util.RB;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class CppCfxLibraryPathFilter extends AbstractCfPathValidator {
    public static final String CPP_CFX_LIBRARY_PATHS = "cppcfxlibrarypaths";
    /**
     * Boolean.getBoolean reads the system property once at class load; it is true only when the
     * property equals "true", ignoring case.
     */
    private static final boolean VALIDATION_DISABLED = Boolean.getBoolean("coldfusion.cppcfx.disableLibraryPathValidation");
    private static final int MAX_LOGGED_LENGTH = 512;

    static {
        if (VALIDATION_DISABLED) {
            CFLogs.SECURITY_LOG.warn("coldfusion.cppcfx.disableLibraryPathValidation is set; C++ CFX libraries are loaded without checking key 'cppcfxlibrarypaths' in pathfilter.json");
        }
    }

    private static final boolean WINDOWS = File.separatorChar == '\\';
    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");

    static final String UNIX_LIBRARY_EXTENSION = MAC ? "dylib" : "so";
    /**
     * A sibling library path at or above this length is rejected in fallbackAllowed.
     */
    static final int UNIX_MAX_PATH = MAC ? 1024 : 4096;

    /**
     * Built after the platform flags above, since static fields initialize in textual order;
     * filters load on first use, not here.
     */
    private static final CppCfxLibraryPathFilter INSTANCE = new CppCfxLibraryPathFilter();

    /**
     * Null until the first check loads it and never reset here, so changes to pathfilter.json take
     * effect only after a restart.
     */
    private volatile List<Function<String, Status>> filters;
    /**
     * Keyed by filter string; patterns are compiled with the platform's case rule.
     */
    private final Map<String, Pattern> patterns = new ConcurrentHashMap<>();

    /**
     * Returns the resolved real path rather than the caller's string. When validation is off, the
     * input comes back unchanged, including null.
     */
    public static String validate(String library) {
        if (VALIDATION_DISABLED) {
            return library;
        }
        String path = INSTANCE.allowedPath(library);
        if (path == null) {
            logBlocked(library);
            throw new CppCfxLibraryNotPermittedException();
        }
        return path;
    }

    @Override
    public boolean validatePath(String library, boolean logOnFailure) {
        boolean allowed = VALIDATION_DISABLED || allowedPath(library) != null;
        if (!allowed && logOnFailure) {
            logBlocked(library);
        }
        return allowed;
    }

    /**
     * With no filters every library is refused before any file-system access. A null library gives
     * null.
     */
    String allowedPath(String library) {
        if (getOrLoadFilters().isEmpty()) {
            return null;
        }
        Path file = library == null ? null : resolve(library);
        return file != null && isAllowed(file) && fallbackAllowed(file, WINDOWS) ? file.toString() : null;
    }

    private boolean isAllowed(Path file) {
        return checkInput(file.toString(), getOrLoadFilters()) == Status.ALLOWED;
    }

    // On Unix a .dll name has a native library sibling; if that sibling exists it must be allowed as well
    private boolean fallbackAllowed(Path file, boolean windows) {
        // Windows has no sibling to check.
        Path fallback = windows ? null : unixLibrarySibling(file);
        if (fallback == null) {
            return true;
        }
        if (fallback.toString().length() >= UNIX_MAX_PATH) {
            return false;
        }
        // NOFOLLOW_LINKS counts a dangling symlink as existing. resolve then finds no regular
        // file, so such a sibling causes rejection.
        if (!Files.exists(fallback, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        // The Unix rules are passed explicitly because this branch runs only off Windows.
        Path real = resolve(fallback.toString(), false);
        return real != null && isAllowed(real);
    }

    /**
     * Double-checked locking: the volatile read avoids the lock once filters are set, and the
     * second read inside the lock stops two threads from both loading.
     */
    private List<Function<String, Status>> getOrLoadFilters() {
        List<Function<String, Status>> result = filters;
        if (result == null) {
            synchronized (this) {
                result = filters;
                if (result == null) {
                    // The trailing ';' only makes an empty entry, which createFilters skips.
                    result = createFilters(loadPathFilter(CPP_CFX_LIBRARY_PATHS) + ";");
                    filters = result;
                }
            }
        }
        return result;
    }

    static Path resolve(String library) {
        return resolve(library, WINDOWS);
    }

    static Path resolve(String library, boolean windows) {
        // isEmpty is tested first, so hasTrailingDotOrSpace never reads index -1. Two leading
        // separators of either kind, control characters and non-ASCII are refused before any
        // file-system access.
        if (library.isEmpty() || hasControlCharacter(library) || isNetworkPath(library) || !isPrintableAscii(library) || (windows && hasTrailingDotOrSpace(library))) {
            return null;
        }
        try {
            Path path = Paths.get(library);
            if (!path.isAbsolute()) {
                return null;
            }
            // Example on Windows: "C:\lib\foo" becomes "C:\lib\foo.dll".
            path = effectiveLibraryPath(path, windows);
            Path real = realPath(path, windows);
            if (real == null) {
                return null;
            }
            String loaded = real.toString();
            // The real path is checked again because a symlink can lead to a network or non-ASCII
            // location, or to a name without a dot.
            return isNetworkPath(loaded) || !isPrintableAscii(loaded) || !loadedAsPath(loaded, windows) ? null : real;
        } catch (InvalidPathException | IOException | SecurityException e) {
            return null;
        }
    }

    private static Path effectiveLibraryPath(Path path, boolean windows) {
        Path name = path.getFileName();
        if (windows && name != null && name.toString().indexOf('.') < 0) {
            return path.resolveSibling(name + ".dll");
        }
        return path;
    }

    private static Path realPath(Path path, boolean windows) throws IOException {
        // isRegularFile follows links and is false for directories, so a directory never resolves.
        if (Files.isRegularFile(path)) {
            return path.toRealPath();
        }
        // On Unix, a missing "x.dll" falls back to an existing "x.so" ("x.dylib" on Mac).
        Path sibling = windows ? null : unixLibrarySibling(path);
        return sibling != null && Files.isRegularFile(sibling) ? sibling.toRealPath() : null;
    }

    /**
     * Only ".dll" or ".DLL" get a sibling, so a name like "foo.Dll" gets none. Example on Linux:
     * "/opt/x/foo.dll" gives "/opt/x/foo.so".
     */
    private static Path unixLibrarySibling(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        if (name.endsWith(".dll")) {
            return path.resolveSibling(stem(name) + UNIX_LIBRARY_EXTENSION);
        }
        if (name.endsWith(".DLL")) {
            return path.resolveSibling(stem(name) + UNIX_LIBRARY_EXTENSION.toUpperCase(Locale.ROOT));
        }
        return null;
    }

    /**
     * Drops the last three characters and keeps the dot: "foo.dll" gives "foo.".
     */
    private static String stem(String name) {
        return name.substring(0, name.length() - 3);
    }

    /**
     * On Windows the dot must be in the file name. Example: "C:\dir.v2\foo" gives false. On Unix a
     * dot anywhere counts, so "/opt/x.d/foo" gives true.
     */
    static boolean loadedAsPath(String path, boolean windows) {
        if (windows) {
            int nameStart = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/')) + 1;
            return path.indexOf('.', nameStart) >= 0;
        }
        return path.indexOf('.') >= 0;
    }

    @Override
    protected String normalizeFilterPath(String filterPath) {
        if (filterPath.startsWith("*")) {
            logWildcardEntry(filterPath);
            return super.normalizeFilterPath(filterPath);
        }
        String entry = canonicalEntry(filterPath);
        if (entry == null) {
            logUnresolvedEntry(filterPath);
            entry = filterPath;
        }
        return super.normalizeFilterPath(entry);
    }

    static String canonicalEntry(String entry) {
        if (hasControlCharacter(entry) || isNetworkPath(entry) || !isPrintableAscii(entry)) {
            return null;
        }
        try {
            int wildcard = entry.indexOf('*');
            if (wildcard < 0) {
                Path file = Paths.get(entry);
                return file.isAbsolute() && Files.exists(file) ? file.toRealPath().toString() : null;
            }
            String literal = entry.substring(0, wildcard);
            int cut = Math.max(literal.lastIndexOf('/'), literal.lastIndexOf('\\')) + 1;
            // No separator before the wildcard, as in "foo*.so", gives null.
            if (cut == 0) {
                return null;
            }
            Path dir = Paths.get(entry.substring(0, cut));
            if (!dir.isAbsolute() || !Files.isDirectory(dir)) {
                return null;
            }
            String real = dir.toRealPath().toString();
            return (real.endsWith(File.separator) ? real : real + File.separator) + entry.substring(cut);
        } catch (InvalidPathException | IOException | SecurityException e) {
            return null;
        }
    }

    @Override
    public boolean matchesFilter(String path, String filterPath) {
        // The path is matched as given, not normalized as in the base class, because resolve
        // already returns real paths.
        return patterns.computeIfAbsent(filterPath, entry -> compile(entry, WINDOWS)).matcher(path).matches();
    }

    /**
     * Same match with an explicit platform flag and no caching.
     */
    boolean matchesFilter(String path, String filterPath, boolean windows) {
        return compile(filterPath, windows).matcher(path).matches();
    }

    static Pattern compile(String filterPath, boolean windows) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < filterPath.length();) {
            int star = filterPath.indexOf('*', i);
            int end = star < 0 ? filterPath.length() : star;
            if (end > i) {
                regex.append(Pattern.quote(filterPath.substring(i, end)));
            }
            if (star < 0) {
                break;
            }
            boolean doubleStar = star + 1 < filterPath.length() && filterPath.charAt(star + 1) == '*';
            regex.append(doubleStar ? ".*" : "[^/\\\\]+");
            i = star + (doubleStar ? 2 : 1);
        }
        // Windows matching ignores case.
        return Pattern.compile(regex.toString(), windows ? Pattern.CASE_INSENSITIVE : 0);
    }

    @Override
    protected String parseFilterFile(File file, String key) {
        try {
            JsonNode root = jsonMapper.readTree(file);
            JsonNode node = root == null ? null : root.get(key);
            String value = node == null ? "" : node.asText("");
            return Arrays.stream(value.split(";"))
                    .map(String::trim)
                    .filter(entry -> !entry.isEmpty())
                    .collect(Collectors.joining(";"));
        } catch (IOException e) {
            logParseError(e);
            return "";
        }
    }

    /**
     * Two leading separators of either kind, as in "\\host\share" or "//host", count as a network
     * path.
     */
    private static boolean isNetworkPath(String path) {
        return path.length() >= 2 && isSeparator(path.charAt(0)) && isSeparator(path.charAt(1));
    }

    private static boolean isPrintableAscii(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c > 0x7E) {
                return false;
            }
        }
        return true;
    }

    /**
     * The value must be non-empty.
     */
    private static boolean hasTrailingDotOrSpace(String value) {
        char last = value.charAt(value.length() - 1);
        return last == '.' || last == ' ';
    }

    private static boolean hasControlCharacter(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSeparator(char c) {
        return c == '/' || c == '\\';
    }

    @Override
    protected void logNoPathsMessage(String key) {
        CFLogs.SECURITY_LOG.warn("No paths found for key '" + key + "' in pathfilter.json; C++ CFX libraries cannot be loaded");
    }

    private static void logBlocked(String library) {
        // The message text comes from the resource bundle, with the library name made safe for
        // logging.
        CFLogs.SECURITY_LOG.warn(RB.getString(CppCfxLibraryPathFilter.class, "security.cppcfx.library.denied.log", safeForLog(library), CPP_CFX_LIBRARY_PATHS));
    }

    private static void logUnresolvedEntry(String entry) {
        CFLogs.SECURITY_LOG.warn("Entry \"" + safeForLog(entry) + "\" of key '" + CPP_CFX_LIBRARY_PATHS + "' in pathfilter.json is not an existing absolute local path; it is matched as written and may not match any C++ CFX library");
    }

    private static void logWildcardEntry(String entry) {
        CFLogs.SECURITY_LOG.warn("Entry \"" + safeForLog(entry) + "\" of key '" + CPP_CFX_LIBRARY_PATHS + "' in pathfilter.json starts with a wildcard, so it matches C++ CFX libraries in any directory");
    }

    /**
     * Keeps at most 512 characters and replaces control characters with '?'; null gives "".
     */
    private static String safeForLog(String value) {
        StringBuilder safe = new StringBuilder();
        for (int i = 0; value != null && i < value.length() && i < MAX_LOGGED_LENGTH; i++) {
            char c = value.charAt(i);
            safe.append(Character.isISOControl(c) ? '?' : c);
        }
        return safe.toString();
    }

    /**
     * Thrown by validate without a message.
     */
    public static class CppCfxLibraryNotPermittedException extends NeoException {
        private static final long serialVersionUID = 1L;
    }
}
