package coldfusion.monitor.memory;

/**
 * Told when a tracked variable's object may have changed, so its memory can be measured again.
 */
public interface MemoryTrackerProxy {
   /**
    * oldValue is the object being replaced, newValue the one replacing it.
    */
   void onReplace(String name, Object newValue, Object oldValue);
}
