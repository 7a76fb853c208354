package coldfusion.runtime;

import coldfusion.filter.FusionContext;

/**
 * Tells requests made by the scheduler from others.
 */
public final class SchedulerRequestDetection {
   private SchedulerRequestDetection() {
   }

   /**
    * A null context counts as not a scheduler request, so callers need no null check of their own.
    */
   public static boolean isSchedulerRequest(FusionContext context) {
      return context != null && context.isSchedulerEvent();
   }
}
