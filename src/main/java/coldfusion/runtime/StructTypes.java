package coldfusion.runtime;

/**
 * The kinds of struct besides the plain one, under their CFML type names.
 */
public enum StructTypes {
   /**
    * getValue() gives the CFML type name, e.g. ORDEREDCASESENSITIVE gives "ordered-casesensitive".
    */
   ORDERED("ordered"), CASESENSITIVE("casesensitive"), ORDEREDCASESENSITIVE("ordered-casesensitive");

   private final String value;

   StructTypes(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }
}
