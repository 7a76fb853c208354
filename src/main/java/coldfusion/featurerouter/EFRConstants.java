package coldfusion.featurerouter;

/**
 * The features the feature router gates.
 */
public final class EFRConstants {
   /**
    * The value is the feature's key; renaming the field does not change it.
    */
   public static final String pdf_generation = "pdf_generation";

   private EFRConstants() {
   }
}
