package coldfusion.util;

/**
 * A counting semaphore whose acquire waits without being interruptible.
 */
public class Semaphore {
   private final java.util.concurrent.Semaphore permits;

   public Semaphore(int permits) {
      // Fair: waiting threads get permits in arrival order.
      this.permits = new java.util.concurrent.Semaphore(permits, true);
   }

   public void acquire() {
      // An interrupt does not end the wait. The thread's interrupt status stays set.
      permits.acquireUninterruptibly();
   }

   public void release() {
      permits.release();
   }
}
