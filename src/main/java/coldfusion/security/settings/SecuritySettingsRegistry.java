package coldfusion.security.settings;

import coldfusion.log.CFLogs;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Central registry for all security settings that can be overridden via
 * {@code security-settings.json}.
 *
 * <p>The singleton lazily loads the file, caches the parsed tree in memory,
 * and reloads if the file's {@code lastModified} timestamp changes
 * (checked at most once per {@value #STALE_CHECK_MS} ms).
 *
 * <p>Individual {@link SecuritySetting} objects register themselves here so that
 * all known keys can be enumerated via {@link #getKnownSettings()}.
 */
public final class SecuritySettingsRegistry {

    /** At most one stale-check per this many milliseconds. */
    static final long STALE_CHECK_MS = 10 * 60 * 1_000L;  // 10 minutes

    private static final SecuritySettingsRegistry INSTANCE = new SecuritySettingsRegistry();

    /**
     * volatile so the unlocked fast path in getFileData sees a map that was fully loaded under the
     * lock.
     */
    private volatile Map<String, Object> fileData        = null;
    private volatile long                lastCheckedMs   = -1;
    private volatile long                knownFileMtime  = -1;
    private final    Object              loadLock        = new Object();

    private final ConcurrentHashMap<String, SecuritySetting<?>> knownSettings = new ConcurrentHashMap<>();

    private SecuritySettingsRegistry() {
    }

    public static SecuritySettingsRegistry getInstance() {
        return INSTANCE;
    }

    public void register(final SecuritySetting<?> setting) {
        // A later registration with the same key replaces the earlier one.
        knownSettings.put(setting.key(), setting);
    }

    public Map<String, SecuritySetting<?>> getKnownSettings() {
        return Collections.unmodifiableMap(knownSettings);
    }

    public <T> T getValue(final SecuritySetting<T> setting) {
        final Map<String, Object> data = getFileData();
        final Object              raw  = getNestedValue(data, setting.key());

        // An absent key, a path through a non-object, and an explicit JSON null all fall back to
        // the default.
        if (raw == null) {
            return setting.defaultValue();
        }

        final T parsed;
        try {
            parsed = setting.parse(raw);
        } catch (SecuritySettingException e) {
            CFLogs.SERVER_LOG.warn("security-settings.json: cannot parse ["
                    + setting.key() + "] \u2014 using default. " + e.getMessage());
            return setting.defaultValue();
        }

        // Merging happens after parsing and before validating, so validation sees the final
        // combined value.
        final T merged = setting.merge(setting.defaultValue(), parsed);

        try {
            setting.validate(merged);
        } catch (SecuritySettingException e) {
            CFLogs.SERVER_LOG.warn("security-settings.json: invalid value for ["
                    + setting.key() + "] \u2014 using default. " + e.getMessage());
            return setting.defaultValue();
        }

        return merged;
    }

    /**
     * Clears the in-memory cache. The next call to {@link #getValue} will reload
     * from disk.
     */
    public void reload() {
        synchronized (loadLock) {
            // Resetting only fileData forces a load on the next read even if the modification time
            // is unchanged.
            fileData      = null;
            lastCheckedMs = -1;
        }
    }

    private Map<String, Object> getFileData() {
        long now = System.currentTimeMillis();

        // The unlocked fast path avoids a file-system stat on every read within the window.
        if (fileData != null && (now - lastCheckedMs) < STALE_CHECK_MS) {
            return fileData;
        }

        synchronized (loadLock) {
            // Re-read under the lock so threads that waited do not each repeat the stat and load.
            now = System.currentTimeMillis();
            if (fileData == null || (now - lastCheckedMs) >= STALE_CHECK_MS) {
                final long currentMtime = SecuritySettingsLoader.getLastModified();
                // A reload happens only when the modification time changed; otherwise the window
                // restarts with the cached tree.
                if (fileData == null || currentMtime != knownFileMtime) {
                    fileData       = SecuritySettingsLoader.load();
                    knownFileMtime = currentMtime;
                }
                lastCheckedMs = now;
            }
        }

        return fileData;
    }

    @SuppressWarnings("unchecked")
    private static Object getNestedValue(final Map<String, Object> root, final String dotKey) {
        Object       current = root;
        // A key such as "a.b" looks up root["a"]["b"]; a single-segment key like "outboundNetwork"
        // is one top-level lookup.
        final String[] parts = dotKey.split("\\.");
        for (final String part : parts) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<String, Object>) current).get(part);
        }
        return current;
    }
}
