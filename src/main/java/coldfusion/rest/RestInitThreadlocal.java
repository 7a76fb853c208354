package coldfusion.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * The REST applications this thread is initialising, to catch an application that initialises
 * itself again.
 */
public final class RestInitThreadlocal {
   /**
    * Each thread gets its own list of lower-cased .cfc paths. A path is added when its
    * initialisation starts and removed when it ends.
    */
   private static final ThreadLocal<List<String>> APPS = ThreadLocal.withInitial(ArrayList::new);

   private RestInitThreadlocal() {
   }

   public static List<String> getInitializingApplications() {
      return APPS.get();
   }
}
