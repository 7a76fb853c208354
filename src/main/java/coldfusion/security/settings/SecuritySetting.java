/*
 * Base for a typed setting whose get() asks the registry, which parses the file value, merges it
 * with the default, validates it and falls back to the default on failure.
 */
package coldfusion.security.settings;

public abstract class SecuritySetting<T> {

    public abstract String key();

    public abstract T defaultValue();

    protected abstract T parse(Object rawValue);

    protected T merge(final T defaultVal, final T fileVal) {
        return fileVal;
    }

    protected void validate(final T value) {
    }

    public final T get() {
        return SecuritySettingsRegistry.getInstance().getValue(this);
    }
}
