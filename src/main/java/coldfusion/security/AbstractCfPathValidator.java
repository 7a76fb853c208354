/*
 * Builds path allow and deny filters from a semicolon-separated string and applies them to a path,
 * with the string usually read from pathfilter.json under the lib path. createFilters turns each
 * entry into two predicates, one for a slash form and one for a backslash form, and each predicate
 * returns ALLOWED, REJECTED or UNDECIDED through matchesFilter. checkInput runs the predicates in
 * list order and takes the first decided status; if none decides, the result is REJECTED.
 * loadPathFilter reads the value for a dotted key and puts getDefaultAllowedPaths in front of it.
 * Subclasses supply validatePath and may override normalization, matching, parsing and logging.
 */
package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public abstract class AbstractCfPathValidator {
    /**
     * Built once at class load from the server lib path, so the file location cannot change while
     * the server runs.
     */
    public static final String PATH_FILTER_FILE = CFService.getLibPath() + File.separator + "pathfilter.json";
    /**
     * Characters that matchesFilter escapes before building its regex; '*' is left out because it
     * is read as a wildcard.
     */
    private static final String REGEX_SPECIAL_CHARS = "\\.^$[](){}+|";
    protected ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * UNDECIDED means a filter has no opinion, so checkInput skips it and asks the next filter.
     */
    public enum Status {
        UNDECIDED,
        ALLOWED,
        REJECTED
    }

    public abstract boolean validatePath(String path, boolean logOnFailure);

    public List<Function<String, Status>> createFilters(String filterString) {
        List<Function<String, Status>> filters = new ArrayList<>();
        String[] filterArray = filterString.split(";");
        for (String filter : filterArray) {
            filter = filter.trim();
            if (filter.isEmpty()) {
                continue;
            }
            // A leading '!' marks a deny entry; the '!' is removed before normalizing.
            boolean isBlacklist = filter.startsWith("!");
            String filterPath = isBlacklist ? filter.substring(1) : filter;
            String normalizedFilterPath = normalizeFilterPath(filterPath);

            // The regex "\\\\" matches one backslash and the replacement "\\/" gives '/'. On the
            // next line, "\\\\" as a replacement gives a single backslash.
            String linuxPath = normalizedFilterPath.replaceAll("\\\\", "\\/");
            String windowsPath = normalizedFilterPath.replaceAll("\\/", "\\\\");

            if (isBlacklist) {
                filters.add(path -> {
                    if (matchesFilter(path, linuxPath)) {
                        return Status.REJECTED;
                    }
                    return Status.UNDECIDED;
                });
                filters.add(path -> {
                    if (matchesFilter(path, windowsPath)) {
                        return Status.REJECTED;
                    }
                    return Status.UNDECIDED;
                });
            } else {
                filters.add(path -> {
                    if (matchesFilter(path, linuxPath)) {
                        return Status.ALLOWED;
                    }
                    return Status.UNDECIDED;
                });
                filters.add(path -> {
                    if (matchesFilter(path, windowsPath)) {
                        return Status.ALLOWED;
                    }
                    return Status.UNDECIDED;
                });
            }
        }
        return filters;
    }

    /**
     * Normalizes a filter path while preserving wildcard characters.
     */
    protected String normalizeFilterPath(String filterPath) {
        // Temporarily replace wildcards with placeholders
        String placeholder = "__DOUBLE_STAR__";
        String singlePlaceholder = "__SINGLE_STAR__";
        // "**" is replaced first so it does not become two single-star placeholders; the
        // placeholders keep '*' out of Paths.get, which rejects that character on Windows.
        String pathToNormalize = filterPath.replace("**", placeholder).replace("*", singlePlaceholder);
        try {
            // A path that starts with two backslashes is a UNC path.
            boolean isUncPath = pathToNormalize.startsWith("\\\\");

            // Check if it's a Windows path (contains backslashes or has drive letter)
            boolean isWindowsPath = pathToNormalize.contains("\\") || pathToNormalize.matches("^[A-Za-z]:");

            if (isUncPath) {
                // UNC paths are not normalized; only restore wildcards
                return pathToNormalize.replace(placeholder, "**").replace(singlePlaceholder, "*");

            } else if (isWindowsPath) {
                // Handle Windows paths
                String unixStylePath = pathToNormalize.replace("\\", "/");
                // Example: "C:\a\.\b\..\c\*" becomes "C:/a/./b/../c/__SINGLE_STAR__", normalizes
                // to "C:/a/c/__SINGLE_STAR__" and comes back as "C:\a\c\*".
                java.nio.file.Path normalized = java.nio.file.Paths.get(unixStylePath).normalize();
                String normalizedStr = normalized.toString().replace("/", "\\");
                // Restore wildcards
                normalizedStr = normalizedStr.replace(placeholder, "**").replace(singlePlaceholder, "*");
                return normalizedStr;

            } else {
                // Handle Unix paths and relative paths normally
                java.nio.file.Path normalized = java.nio.file.Paths.get(pathToNormalize).normalize();
                String normalizedStr = normalized.toString();
                // Restore wildcards
                normalizedStr = normalizedStr.replace(placeholder, "**").replace(singlePlaceholder, "*");
                return normalizedStr;
            }

        } catch (Exception e) {
            // If normalization fails, return original filterPath
            CFLogs.SERVER_LOG.warn("Could not normalize filter path '" + filterPath + "': " + e.getMessage());
            // The input is returned with its wildcards as written and without normalization.
            return filterPath;
        }
    }

    public boolean matchesFilter(String path, String filterPath) {
        // normalize the input path to handle .. and . properly
        final Path normalizedPath = java.nio.file.Paths.get(path).normalize();

        // Convert the filter to a regex: ** matches anything, * matches within one path segment
        StringBuilder regex = new StringBuilder(filterPath.length() * 2);
        regex.append("^");
        char[] chars = filterPath.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // "**" becomes ".*" and may cross separators; the index skips its second star.
            if (c == '*' && i + 1 < chars.length && chars[i + 1] == '*') {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                // A single '*' matches one or more characters that are neither '/' nor '\'.
                regex.append("[^/\\\\]+");
            } else if (REGEX_SPECIAL_CHARS.indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }

        regex.append("$");

        // The match is case-sensitive and must cover the whole path string, which uses the
        // platform separator.
        return normalizedPath.toString().matches(regex.toString());
    }


    public Status checkInput(String filePath, List<Function<String, Status>> filters) {
        // findFirst stops at the first decided filter. An empty list, or a list where every filter
        // is UNDECIDED, gives REJECTED.
        Optional<Status> statusOfFilter = filters.stream().map(filter -> filter.apply(filePath)).filter(status -> (status != Status.UNDECIDED)).findFirst();
        return (statusOfFilter.orElse(Status.REJECTED));
    }

    /**
     * Loads path filter configuration from JSON file
     *
     * @param key JSON key to load; dots separate nested keys
     * @return String of semicolon-separated allowed paths
     */
    public String loadPathFilter(String key) {
        // A missing file, or a directory at that path, gives only the defaults.
        File file = new File(PATH_FILTER_FILE);
        if (file.exists() && !file.isDirectory()) {
            String pathsFromFile = parseFilterFile(file, key);
            if (pathsFromFile.isEmpty()) {
                logNoPathsMessage(key);
                return getDefaultAllowedPaths();
            }
            // Nothing is put between the two parts, so a non-empty default would need its own
            // trailing ';' to stay a separate entry.
            return getDefaultAllowedPaths() + pathsFromFile;
        } else {
            return getDefaultAllowedPaths();
        }
    }

    /**
     * The base default is empty, so here loadPathFilter returns only what the file holds.
     */
    public String getDefaultAllowedPaths() {
        return "";
    }

    protected String parseFilterFile(File file, String key) {
        try {
            JsonNode rootNode = jsonMapper.readTree(file);
            // A dotted key walks nested objects. Example: "a.b" reads root.get("a").get("b"). A
            // missing level gives null, which ends the loop and yields "".
            String[] keyParts = key.split("\\.");
            for (int i = 0; i < keyParts.length && rootNode != null; i++) {
                rootNode = rootNode.get(keyParts[i]);
            }
            String pathsFromJson = (rootNode != null) ? rootNode.asText("") : "";
            // Whitespace around each entry is removed; spaces inside paths stay.
            return pathsFromJson.trim().replaceAll("\\s*;\\s*", ";");
        } catch (IOException e) {
            // Jackson parse errors are IOExceptions too, so malformed JSON also ends up here.
            // loadPathFilter then sees "" and logs that no paths were found.
            logParseError(e);
            return "";
        }
    }

    protected void logNoPathsMessage(String key) {
        CFLogs.SERVER_LOG.warn("No paths found for key '" + key + "' in pathfilter.json");
    }

    protected void logParseError(IOException e) {
        CFLogs.SERVER_LOG.error("Error reading path filter JSON file: " + e.getMessage());
    }

    /**
     * Any Throwable from logging is swallowed, so a logging failure cannot break validation.
     */
    protected void logWarn(boolean shouldLog, String message) {
        if (!shouldLog)
            return;
        try {
            CFLogs.SERVER_LOG.warn(message);
        } catch (Throwable t) {

        }
    }

    /**
     * Only a REJECTED status with logging enabled is logged; ALLOWED and UNDECIDED stay silent.
     */
    protected void onValidationComplete(Status status, String filePath, String key, boolean logOnFailure) {
        if (status == Status.REJECTED && logOnFailure) {
            CFLogs.SERVER_LOG.info("File is not allowed in pathfilter.json: " + filePath + " for the key " + key);
        }
    }
}
