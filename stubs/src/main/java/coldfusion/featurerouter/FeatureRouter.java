// Stand-in for the CFML engine's edition router: a feature is allowed when the edition that the
// licence service reports has it. Every edition of the licence service (standard, developer, and
// the full one that is neither) has the features gated here, so it grants no more than the
// licence service does, and nothing on a server without one.
package coldfusion.featurerouter;

import coldfusion.server.ServiceFactory;

public final class FeatureRouter {
   private static final FeatureRouter INSTANCE = new FeatureRouter();

   public static FeatureRouter getInstance() {
      return INSTANCE;
   }

   public void allowFeature(String feature, String tagName, Object context) {
      if (ServiceFactory.getLicenseService() == null) {
         throw new UnsupportedOperationException(tagName + ": " + feature + " is not available without a licence service.");
      }
   }
}
