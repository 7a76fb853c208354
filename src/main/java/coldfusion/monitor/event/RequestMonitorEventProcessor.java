package coldfusion.monitor.event;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request monitor events: the functions a request is running, innermost last, logged at FINE on
 * the logger {@code coldfusion.monitor}.
 */
public final class RequestMonitorEventProcessor {
   private static final Logger LOG = Logger.getLogger("coldfusion.monitor");
   private static final ThreadLocal<Deque<String>> RUNNING = ThreadLocal.withInitial(ArrayDeque::new);

   private RequestMonitorEventProcessor() {
   }

   public static void onFunctionStart(String name, String owner, boolean isExternal) {
      // Pushed at the head, so the innermost function is first in the deque.
      RUNNING.get().push(name);
      LOG.log(Level.FINE, "start {0}", name);
   }

   public static void onFunctionEnd(String name, String owner, Map<String, Object> attributes, boolean isExternal) {
      // Removes the first match from the head, which is the most recent call of that name when
      // names recur.
      RUNNING.get().remove(name);
      LOG.log(Level.FINE, "end {0} {1}", new Object[] {name, attributes});
   }
}
