package coldfusion.security.settings;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract base for additive string-list settings: an entry can only extend
 * the default list, not remove from it.
 *
 * <p>{@link #merge} always returns {@code default + valid file entries}
 * (de-duped). File entries that fail {@link #validateEntry} are individually
 * rejected and logged; remaining valid entries are still merged.
 *
 * <p>Subclasses must define {@link #key()} for the JSON lookup key. The default
 * is an empty list, so the file is the only source of entries unless a subclass
 * overrides {@link #defaultValue()}.
 */
public abstract class StringListSetting extends SecuritySetting<List<String>> {

    /** Default value is an empty list. */
    @Override
    public List<String> defaultValue() {
        return Collections.emptyList();
    }

    @Override
    protected List<String> parse(final Object rawValue) {
        if (!(rawValue instanceof List)) {
            throw new SecuritySettingException(key(), "expected a JSON array, got "
                    + (rawValue == null ? "null" : rawValue.getClass().getSimpleName()));
        }
        final List<?>     raw    = (List<?>) rawValue;
        final List<String> result = new ArrayList<>(raw.size());
        for (final Object item : raw) {
            // Null and blank elements are dropped, and entries are trimmed, so " x " and "x" count
            // as the same entry.
            if (item == null) continue;
            // Non-string elements are stored as their string form, so a JSON number 5 becomes
            // "5.0" from Gson's Double.
            final String s = item.toString().trim();
            if (!s.isEmpty()) result.add(s);
        }
        return result;
    }

    /**
     * Final so subclasses cannot make the list replace the defaults; file entries can only extend
     * it.
     */
    @Override
    protected final List<String> merge(final List<String> defaultVal,
                                       final List<String> fileVal) {
        final List<String> merged = new ArrayList<>(defaultVal);
        for (final String entry : fileVal) {
            try {
                // Only file entries are validated; default entries are kept without any check.
                validateEntry(entry);
            } catch (SecuritySettingException e) {
                CFLogs.SERVER_LOG.warn("security-settings.json: skipping invalid entry for ["
                        + key() + "]: " + e.getMessage());
                continue;
            }
            // Duplicates are compared by exact, case-sensitive string equality, with the first
            // occurrence's order kept.
            if (!merged.contains(entry)) {
                merged.add(entry);
            }
        }
        return Collections.unmodifiableList(merged);
    }

    /**
     * Validates a single entry contributed by {@code security-settings.json}.
     * Override to add per-entry checks. Throw {@link SecuritySettingException}
     * to reject; the entry is skipped (not added) and all other entries are still applied.
     */
    public void validateEntry(final String entry) {
    }
}
