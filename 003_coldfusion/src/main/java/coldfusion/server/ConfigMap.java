package coldfusion.server;

import java.util.Hashtable;

/**
 * A service's settings map.
 */
public class ConfigMap extends Hashtable {
}
