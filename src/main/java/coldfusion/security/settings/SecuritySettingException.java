package coldfusion.security.settings;

/**
 * Thrown when a {@code security-settings.json} value cannot be parsed into the
 * expected type for a registered setting. Caught by the registry, which logs the
 * error and returns the coded default.
 */
public class SecuritySettingException extends RuntimeException {

    private final String settingKey;

    /**
     * The key is kept separately so handlers can identify the setting without parsing the message.
     */
    public SecuritySettingException(final String settingKey, final String message) {
        super("Security setting [" + settingKey + "]: " + message);
        this.settingKey = settingKey;
    }

    public String getSettingKey() {
        return settingKey;
    }
}
