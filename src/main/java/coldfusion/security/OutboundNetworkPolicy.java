package coldfusion.security;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The configured outbound (egress) network policy: a default action, explicit allow and
 * deny host lists, and toggles that block private-network, link-local and metadata-service
 * destinations.
 *
 * <p>An unrecognized {@code defaultAction} token fails secure: the documented values are
 * {@code allow} and {@code deny} -- any other token is treated as {@code deny} and a warning
 * is written to the server log.
 *
 * <p>This is a plain immutable value.
 */
public final class OutboundNetworkPolicy {

    /** Map key of the default action. */
    public static final String DEFAULT_ACTION_KEY = "defaultAction";
    /** Map key of the explicit allow-hosts list. */
    public static final String ALLOW_LIST_KEY = "allowList";
    /** Map key of the explicit deny-hosts list. */
    public static final String DENY_LIST_KEY = "denyList";
    /** Map keys of the blocking toggles. */
    public static final String BLOCK_PRIVATE_NETWORKS_KEY = "blockPrivateNetworks";
    public static final String BLOCK_LINK_LOCAL_KEY = "blockLinkLocal";
    public static final String BLOCK_METADATA_SERVICES_KEY = "blockMetadataServices";

    /** What to do with a URL no explicit rule matched. */
    public enum Action {
        /** Permit. The default. */
        ALLOW,
        /** Deny. */
        DENY;

        /**
         * Matching ignores case and surrounding spaces. Null gives the fallback, but an unknown
         * token gives DENY whatever the fallback is.
         */
        static Action fromString(String s, Action fallback) {
            if (s == null) {
                return fallback;
            }
            String trimmed = s.trim();
            for (Action a : values()) {
                if (a.name().equalsIgnoreCase(trimmed)) {
                    return a;
                }
            }
            CFLogs.SERVER_LOG.warn("OutboundNetworkPolicy: unrecognized defaultAction ["
                    + s + "] -- treating as deny (expected \"allow\" or \"deny\")");
            return DENY;
        }
    }

    private final Action defaultAction;
    private final List<String> allowList;
    private final List<String> denyList;
    private final boolean blockPrivateNetworks;
    private final boolean blockLinkLocal;
    private final boolean blockMetadataServices;

    /**
     * Construct a policy directly. Prefer {@link #defaults()} or {@link #fromMap(Object)}.
     */
    OutboundNetworkPolicy(Action defaultAction, List<String> allowList, List<String> denyList,
            boolean blockPrivateNetworks, boolean blockLinkLocal, boolean blockMetadataServices) {
        // A null action becomes ALLOW here, while an unknown string in fromMap becomes DENY.
        this.defaultAction = defaultAction == null ? Action.ALLOW : defaultAction;
        // Defensive copies: later changes to the caller's lists do not reach this policy, and the
        // getters return read-only views.
        this.allowList = immutable(allowList);
        this.denyList = immutable(denyList);
        this.blockPrivateNetworks = blockPrivateNetworks;
        this.blockLinkLocal = blockLinkLocal;
        this.blockMetadataServices = blockMetadataServices;
    }

    /**
     * The default policy: allow, with empty lists and all blocking toggles on.
     */
    public static OutboundNetworkPolicy defaults() {
        return new OutboundNetworkPolicy(Action.ALLOW, Collections.<String>emptyList(),
                Collections.<String>emptyList(), true, true, true);
    }

    /**
     * Return a new policy that is the union of this policy and {@code other}.
     *
     * <p>Both allow lists and both deny lists are concatenated, and each blocking toggle is on
     * if it is on in either input. The {@code defaultAction} is {@code DENY} if EITHER input is
     * {@code DENY}, {@code ALLOW} only when BOTH inputs are {@code ALLOW}.
     */
    public OutboundNetworkPolicy combine(OutboundNetworkPolicy other) {
        // Null is treated as an empty contribution, and the result is this same instance.
        if (other == null) {
            return this;
        }
        // Order is kept, this policy's entries first, and duplicates are not removed.
        List<String> allow = new ArrayList<String>(allowList);
        allow.addAll(other.allowList);
        List<String> deny = new ArrayList<String>(denyList);
        deny.addAll(other.denyList);
        // The stricter action wins: ALLOW with DENY gives DENY.
        Action action = (this.defaultAction == Action.DENY
                || other.defaultAction == Action.DENY) ? Action.DENY : Action.ALLOW;
        return new OutboundNetworkPolicy(action, allow, deny,
                this.blockPrivateNetworks || other.blockPrivateNetworks,
                this.blockLinkLocal || other.blockLinkLocal,
                this.blockMetadataServices || other.blockMetadataServices);
    }

    /**
     * Build a policy from a settings map; anything that is not a map gives {@link #defaults()}.
     *
     * <p>Key lookup is case-insensitive. Each field is read independently; a missing key takes
     * the default value and unknown keys are ignored. If a known key carries a value of the
     * wrong shape (e.g. a scalar where a list is expected, an unrecognized string where a
     * boolean is expected), a warning is logged and the default value is used.
     */
    public static OutboundNetworkPolicy fromMap(Object raw) {
        // Null or any non-map gives defaults(), so the blocking toggles stay on.
        if (!(raw instanceof Map)) {
            return defaults();
        }
        Map<?, ?> map = (Map<?, ?>) raw;
        return new OutboundNetworkPolicy(
                Action.fromString(asString(ciGet(map, DEFAULT_ACTION_KEY)), Action.ALLOW),
                asStringList(ciGet(map, ALLOW_LIST_KEY), ALLOW_LIST_KEY),
                asStringList(ciGet(map, DENY_LIST_KEY), DENY_LIST_KEY),
                asBoolean(ciGet(map, BLOCK_PRIVATE_NETWORKS_KEY), true, BLOCK_PRIVATE_NETWORKS_KEY),
                asBoolean(ciGet(map, BLOCK_LINK_LOCAL_KEY), true, BLOCK_LINK_LOCAL_KEY),
                asBoolean(ciGet(map, BLOCK_METADATA_SERVICES_KEY), true,
                        BLOCK_METADATA_SERVICES_KEY));
    }

    /** Keys {@link #validate} recognizes; anything else is a likely typo. */
    private static final Set<String> KNOWN_KEYS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    DEFAULT_ACTION_KEY, ALLOW_LIST_KEY, DENY_LIST_KEY,
                    BLOCK_PRIVATE_NETWORKS_KEY, BLOCK_LINK_LOCAL_KEY,
                    BLOCK_METADATA_SERVICES_KEY)));

    /**
     * Reject a malformed policy map. Throws {@code IllegalArgumentException} on:
     * <ul>
     *   <li>an unrecognized key (compared case-insensitively), or</li>
     *   <li>an unrecognized {@code defaultAction} token.</li>
     * </ul>
     * Anything that is not a map is not checked.
     */
    public static void validate(Object raw) {
        // Rejects only the key and action problems that fromMap would log and absorb; bad list or
        // boolean shapes still pass here.
        if (!(raw instanceof Map)) {
            return;
        }
        Map<?, ?> map = (Map<?, ?>) raw;
        for (Object rawKey : map.keySet()) {
            // Null keys are skipped rather than rejected, and ciGet never matches them either.
            if (rawKey == null) {
                continue;
            }
            if (!isKnownKey(rawKey.toString())) {
                throw new IllegalArgumentException(
                        "unrecognized key [" + rawKey + "], expected one of " + KNOWN_KEYS);
            }
        }
        Object rawAction = ciGet(map, DEFAULT_ACTION_KEY);
        // The token is converted with toString, so a non-string value like 1 is rejected as an
        // unknown action.
        if (rawAction != null && !isRecognizedActionToken(rawAction.toString())) {
            throw new IllegalArgumentException("unrecognized " + DEFAULT_ACTION_KEY
                    + " [" + rawAction + "], expected \"allow\" or \"deny\"");
        }
    }

    private static boolean isKnownKey(String key) {
        for (String known : KNOWN_KEYS) {
            if (known.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRecognizedActionToken(String s) {
        String trimmed = s.trim();
        for (Action a : Action.values()) {
            if (a.name().equalsIgnoreCase(trimmed)) {
                return true;
            }
        }
        return false;
    }

    public Action getDefaultAction() {
        return defaultAction;
    }

    public List<String> getAllowList() {
        return allowList;
    }

    public List<String> getDenyList() {
        return denyList;
    }

    public boolean isBlockPrivateNetworks() {
        return blockPrivateNetworks;
    }

    public boolean isBlockLinkLocal() {
        return blockLinkLocal;
    }

    public boolean isBlockMetadataServices() {
        return blockMetadataServices;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OutboundNetworkPolicy)) {
            return false;
        }
        OutboundNetworkPolicy p = (OutboundNetworkPolicy) o;
        return defaultAction == p.defaultAction
                && blockPrivateNetworks == p.blockPrivateNetworks
                && blockLinkLocal == p.blockLinkLocal
                && blockMetadataServices == p.blockMetadataServices
                && allowList.equals(p.allowList)
                && denyList.equals(p.denyList);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal policies hash alike; list order matters to
        // both.
        int h = defaultAction.hashCode();
        h = 31 * h + allowList.hashCode();
        h = 31 * h + denyList.hashCode();
        h = 31 * h + (blockPrivateNetworks ? 1 : 0);
        h = 31 * h + (blockLinkLocal ? 1 : 0);
        h = 31 * h + (blockMetadataServices ? 1 : 0);
        return h;
    }

    private static List<String> immutable(List<String> in) {
        return in == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(in));
    }

    // Case-insensitive Map.get.
    private static Object ciGet(Map<?, ?> map, String key) {
        // An exact hit wins. If the exact key is absent or maps to null, the first
        // case-insensitive match in map iteration order is used, so "ALLOWLIST" and "allowlist"
        // together make the choice depend on that order.
        Object direct = map.get(key);
        if (direct != null) {
            return direct;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object k = e.getKey();
            if (k != null && k.toString().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String asString(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Read a list-valued config field strictly on shape.
     *
     * <p>A null value is "unset", surfaced as an empty list. A non-list value is logged and
     * also gives an empty list. Null and blank items are dropped; the rest are trimmed.
     */
    private static List<String> asStringList(Object o, String keyName) {
        // An empty list is returned even for a malformed value, so a bad allow list never blocks
        // anything by itself.
        if (o == null) {
            return Collections.emptyList();
        }
        if (!(o instanceof List)) {
            CFLogs.SERVER_LOG.warn("OutboundNetworkPolicy: [" + keyName
                    + "] expected a list, got " + o.getClass().getSimpleName()
                    + " -- ignoring, using an empty list");
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<String>();
        // Items are turned into text with toString, so numbers are kept: [" a ", "", null, 5]
        // gives ["a", "5"].
        for (Object item : ((List<?>) o)) {
            if (item != null) {
                String s = item.toString().trim();
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * Read a boolean-valued toggle strictly on shape.
     *
     * <p>Accepts a {@code Boolean} or the strings {@code "true"/"false"}, {@code "yes"/"no"}
     * and {@code "1"/"0"} (case-insensitive, trimmed); any other value is logged and gives
     * {@code fallback}.
     */
    private static boolean asBoolean(Object o, boolean fallback, String keyName) {
        if (o == null) {
            return fallback;
        }
        // A Boolean object is taken as is; only other types go through the string forms.
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // Locale.ROOT keeps the lowercasing independent of the server's locale.
        switch (o.toString().trim().toLowerCase(Locale.ROOT)) {
            case "true": case "yes": case "1":
                return true;
            case "false": case "no": case "0":
                return false;
            default:
                CFLogs.SERVER_LOG.warn("OutboundNetworkPolicy: [" + keyName
                        + "] unrecognized value [" + o + "], expected true/false"
                        + " -- using the default (" + fallback + ")");
                return fallback;
        }
    }
}
