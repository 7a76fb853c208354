package coldfusion.server;

import java.util.Hashtable;

/**
 * A service's settings map. Once a listener is set, each put tells it (the service then saves
 * its settings); put(key, value, false) changes the map without telling it.
 */
public class ConfigMap extends Hashtable {
   /**
    * Transient: the listener and the flag are not serialized with the map.
    */
   private transient ConfigMapListener listener;
   private transient boolean changed;

   /** Ties the map to its owner's settings bundle; the JSON form needs no key or type lists. */
   public void init(ConfigMapListener owner, String bundlePrefix) {
   }

   public void setConfigMapListener(ConfigMapListener listener) {
      this.listener = listener;
   }

   public synchronized Object put(Object key, Object value) {
      return put(key, value, true);
   }

   public synchronized Object put(Object key, Object value, boolean notify) {
      // Hashtable rejects a null key or value by throwing before the flag or listener are touched.
      Object old = super.put(key, value);
      // Marked changed even when notify is false.
      changed = true;
      if (notify && listener != null) {
         listener.mapModified(this, key, old);
      }
      return old;
   }

   public void setUnchanged() {
      changed = false;
   }

   /** Marks the map changed and tells the listener once (after changes made without it). */
   public void setChanged() {
      changed = true;
      if (listener != null) {
         listener.mapModified();
      }
   }

   public void setChanged(boolean changed) {
      this.changed = changed;
   }
}
