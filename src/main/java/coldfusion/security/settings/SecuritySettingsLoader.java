package coldfusion.security.settings;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

/**
 * Reads {@code security-settings.json} and returns the raw JSON tree as
 * a {@code Map<String, Object>} (Gson {@code LinkedTreeMap} / {@code ArrayList}).
 *
 * <p>All failures are handled gracefully: a missing file returns an empty map and
 * a corrupt file logs a single warning, so all coded defaults apply.
 *
 * <p>This class is package-private. Callers access settings through the public
 * {@link SecuritySettingsRegistry} instead.
 */
final class SecuritySettingsLoader {

    static final String FILE_NAME = "security-settings.json";

    private static final Type MAP_TYPE =
            new TypeToken<Map<String, Object>>(){}.getType();

    private SecuritySettingsLoader() {
    }

    /**
     * Reads {@code security-settings.json} via {@link CFService#getFile} and returns
     * its contents as a raw nested map.
     *
     * @return an unmodifiable map of top-level keys to their raw JSON values
     *         (nested objects are {@code Map<String,Object>}, arrays are
     *         {@code List<Object>}, scalars are {@code String}/{@code Double}/
     *         {@code Boolean}); never {@code null}
     */
    static Map<String, Object> load() {
        final File file = CFService.getFile(FILE_NAME);
        // A missing path or a directory counts as having no file, so every setting uses its
        // default.
        if (file == null || !file.exists() || !file.isFile()) {
            return Collections.emptyMap();
        }

        try (FileReader reader = new FileReader(file)) {
            // Gson returns null for an empty file; that case is turned into an empty map instead
            // of an error.
            final Map<String, Object> result = new Gson().fromJson(reader, MAP_TYPE);
            return result != null ? Collections.unmodifiableMap(result) : Collections.emptyMap();
        } catch (Exception e) {
            CFLogs.SERVER_LOG.warn("Failed to load " + FILE_NAME + " \u2014 all settings will use coded defaults: " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Returns the last-modified timestamp of {@code security-settings.json},
     * or {@code -1} if the file does not exist.
     */
    static long getLastModified() {
        final File file = CFService.getFile(FILE_NAME);
        // For an existing file, a last-modified of 0 signals an I/O error; it still differs from
        // -1, so appearance and removal of the file both count as changes.
        return (file != null && file.exists()) ? file.lastModified() : -1;
    }
}
