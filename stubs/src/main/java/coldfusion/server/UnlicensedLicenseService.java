// Stand-in for the licence service (an outside licence authority): always unlicensed, i.e. the
// developer edition, not the standard one.
package coldfusion.server;

public class UnlicensedLicenseService implements LicenseService {
   public boolean isStandard() {
      return false;
   }

   public boolean isDeveloper() {
      return true;
   }

   public void start() {
   }

   public void stop() {
   }

   public void restart() {
   }

   public int getStatus() {
      return 1;
   }
}
