package coldfusion.util;

/**
 * The name of a scope variable, compared without regard to case.
 */
public final class Key {
   /** The attributes struct of a function's local scope. */
   public static final Key ATTRIBUTE = new Key("ATTRIBUTES");

   private final String key;

   public Key(String key) {
      this.key = key;
   }

   public String getKeyString() {
      return key;
   }

   public boolean equals(Object o) {
      return o instanceof Key && ((Key) o).key.equalsIgnoreCase(key);
   }

   public int hashCode() {
      // Hashes the lower-cased key, so keys equal ignoring case share a hash, as equals requires.
      return key.toLowerCase().hashCode();
   }
}
