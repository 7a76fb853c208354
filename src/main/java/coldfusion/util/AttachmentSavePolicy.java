package coldfusion.util;

/**
 * Which mail attachments may be saved: those the accept list lets through, never a blocked type.
 */
public final class AttachmentSavePolicy {
   private AttachmentSavePolicy() {
   }

   /**
    * The comma-separated accept list, entries trimmed: "*", ".ext" or a MIME type such as
    * "image/*". Null when there is no list (everything accepted); IllegalArgumentException for an
    * empty or unknown entry.
    */
   public static String[] parseAccept(String accept) {
      if (accept == null || accept.trim().isEmpty()) {
         return null;
      }
      // The -1 limit keeps trailing empty entries, so "*,," throws instead of dropping them.
      String[] entries = accept.split(",", -1);
      for (int i = 0; i < entries.length; i++) {
         String e = entries[i].trim();
         // ".ext" allows no dot, slash, backslash or whitespace after its dot. A MIME subtype may
         // be "*".
         if (!e.equals("*") && !e.matches("\\.[^./\\\\\\s]+") && !e.matches("[\\w.+-]+/([\\w.+-]+|\\*)")) {
            throw new IllegalArgumentException(entries[i]);
         }
         entries[i] = e;
      }
      return entries;
   }

   /** Saved when the part matched the accept list and its (sanitized) name is not a blocked type. */
   public static boolean isSaveAllowed(String sanitizedName, String[] accepted, boolean matchesAccept) {
      // The blocked list overrides acceptance, so "*" still never saves a ".exe".
      return matchesAccept && !BlockedExtensions.isBlocked(sanitizedName);
   }
}
