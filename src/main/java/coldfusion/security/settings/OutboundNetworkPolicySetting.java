/*
 * Supplies the outboundNetwork setting. Its single shared instance registers itself with the
 * registry when the class loads and falls back to OutboundNetworkPolicy.defaults(). Because merge
 * is inherited unchanged, a valid file value replaces the default entirely.
 */
package coldfusion.security.settings;

import coldfusion.security.OutboundNetworkPolicy;

import java.util.Map;

public final class OutboundNetworkPolicySetting extends SecuritySetting<OutboundNetworkPolicy> {

    public static final String KEY = "outboundNetwork";
    public static final OutboundNetworkPolicySetting INSTANCE = new OutboundNetworkPolicySetting();

    private OutboundNetworkPolicySetting() {
        SecuritySettingsRegistry.getInstance().register(this);
    }

    @Override public String key() { return KEY; }

    @Override public OutboundNetworkPolicy defaultValue() { return OutboundNetworkPolicy.defaults(); }

    @Override
    protected OutboundNetworkPolicy parse(final Object rawValue) {
        // Anything but a map, including null or a JSON array, is rejected with the received type
        // name. Policy validation errors are rewrapped under this key, so the registry logs them
        // and returns the default.
        if (!(rawValue instanceof Map)) {
            throw new SecuritySettingException(key(),
                    "expected a JSON object, got " + (rawValue == null ? "null" : rawValue.getClass().getSimpleName()));
        }
        try {
            OutboundNetworkPolicy.validate(rawValue);
        } catch (IllegalArgumentException e) {
            throw new SecuritySettingException(key(), e.getMessage());
        }
        return OutboundNetworkPolicy.fromMap(rawValue);
    }
}
