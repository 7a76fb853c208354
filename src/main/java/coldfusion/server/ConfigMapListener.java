package coldfusion.server;

/**
 * Told when a settings map changes.
 */
public interface ConfigMapListener {
   /**
    * oldValue is what put replaced, or null if the key was absent.
    */
   void mapModified(ConfigMap map, Object key, Object oldValue);

   void mapModified(ConfigMap map, Object key);

   void mapModified();

   void mapModified(boolean broadcast);
}
