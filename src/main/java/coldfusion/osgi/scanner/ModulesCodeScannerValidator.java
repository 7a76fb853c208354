package coldfusion.osgi.scanner;

import java.util.Map;

/**
 * The tags that belong to optional modules (OSGi bundles installed on demand), with the module of
 * each. Every tag whose name starts with "exchange" is looked up as "exchange".
 */
public final class ModulesCodeScannerValidator {
   /**
    * Map.of makes this immutable; put throws UnsupportedOperationException.
    */
   public static final Map<String, String> tags = Map.of("exchange", "exchange");

   private ModulesCodeScannerValidator() {
   }
}
