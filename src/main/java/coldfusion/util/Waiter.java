package coldfusion.util;

/**
 * A one-shot meeting point: one thread waits for the response another sets. Null is a valid
 * response.
 */
public class Waiter {
   private boolean done;
   private Object response;

   /**
    * Waits for the response, at most ms milliseconds (0: no limit); an expired wait throws
    * InterruptedException.
    */
   public synchronized Object getResponse(long ms) throws InterruptedException {
      // With ms 0 the end time is never used and the wait has no limit.
      long end = System.currentTimeMillis() + ms;
      // Looping on done covers spurious wakeups.
      while (!done) {
         long left = end - System.currentTimeMillis();
         if (ms > 0 && left <= 0) {
            throw new InterruptedException("timed out after " + ms + " ms");
         }
         wait(ms > 0 ? left : 0);
      }
      return response;
   }

   public synchronized void setResponse(Object response) {
      // Only the first response counts, so a later call cannot replace it, not even a null one.
      if (!done) {
         this.response = response;
         done = true;
         notifyAll();
      }
   }
}
