package coldfusion.runtime;

/**
 * CFML list helpers.
 */
public final class ListFunc {
   private ListFunc() {
   }

   /**
    * A regex that matches one list delimiter: any one character of delims, or the whole of
    * delims when it is a multi-character delimiter.
    */
   public static String escapeDelim(String delims, boolean multiCharacterDelimiter) {
      // An empty delims quotes to a pattern that matches the empty string.
      if (multiCharacterDelimiter || delims.isEmpty()) {
         return java.util.regex.Pattern.quote(delims);
      }
      StringBuilder sb = new StringBuilder("[");
      for (char c : delims.toCharArray()) {
         // Every character that is not a letter or digit is escaped, so ], ^, - and \ stay literal
         // in the class: ",;" gives [\,\;].
         sb.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
      }
      return sb.append(']').toString();
   }

   /** A filter callback returned something other than a boolean. */
   public static class InvalidReturnTypeForListFilterException extends ExpressionException {
   }
}
