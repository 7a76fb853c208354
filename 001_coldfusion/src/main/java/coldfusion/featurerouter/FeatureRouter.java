package coldfusion.featurerouter;


/**
 * Gates features by edition: a feature listed in {@code -Dcoldfusion.disabledfeatures} (comma
 * separated) is refused; all others are allowed.
 */
public final class FeatureRouter {
   private static final FeatureRouter INSTANCE = new FeatureRouter();

   public static FeatureRouter getInstance() {
      return INSTANCE;
   }

   public void allowFeature(String feature, String tagName, Object context) {
      for (String f : System.getProperty("coldfusion.disabledfeatures", "").split(",")) {
         if (f.trim().equals(feature)) {
            throw new UnsupportedOperationException(tagName + ": " + feature + " is not available in this edition.");
         }
      }
   }
}
