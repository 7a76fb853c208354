package coldfusion.util;

import java.util.function.Function;

/**
 * Guards the CFML regular expression functions against patterns and inputs that would tie a
 * request up: a gate on their sizes, RE2 (linear time) as the engine where it can take the
 * pattern, and a time budget on every run.
 */
public final class SafeRegex {
   /**
    * Settings are read once at class load and need a restart to change.
    */
   private static final int MAX_PATTERN = intSetting("coldfusion.saferegex.maxpatternlength", 10000);
   private static final int MAX_INPUT = intSetting("coldfusion.saferegex.maxinputlength", 50 * 1024 * 1024);
   private static final long BUDGET_MS = intSetting("coldfusion.saferegex.timeoutms", 5000);

   /**
    * Keys are prefixed "C" or "I", so one pattern has separate case-sensitive and case-insensitive
    * entries.
    */
   private static final LruCache RE2_PATTERNS = new LruCache(intSetting("coldfusion.saferegex.re2cachesize", 2000)) {
      protected Object fetch(Object key) {
         String k = (String) key;
         try {
            return com.google.re2j.Pattern.compile(k.substring(1), k.charAt(0) == 'C' ? 0 : com.google.re2j.Pattern.CASE_INSENSITIVE);
         } catch (com.google.re2j.PatternSyntaxException e) {
            // A marker, not null, is cached, because LruCache does not keep null. This way a
            // pattern RE2 rejects is not compiled again.
            return NOT_RE2;
         }
      }
   };
   /**
    * Declared after the cache but read only inside fetch, which runs after class initialization.
    */
   private static final Object NOT_RE2 = new Object();

   private SafeRegex() {
   }

   /** An integer system property, or dflt when it is unset or not a number. */
   public static int intSetting(String prop, int dflt) {
      return Integer.getInteger(prop, dflt);
   }

   /** False (no match) when the pattern or the input is larger than the limits allow. */
   public static boolean regexGate(String regex, String input) {
      // Null pattern or input also gives false.
      return regex != null && input != null && regex.length() <= MAX_PATTERN && input.length() <= MAX_INPUT;
   }

   /** The RE2 form of the pattern, or null when RE2 cannot take it (back-references, lookaround). */
   public static com.google.re2j.Pattern getRe2Pattern(String regex, boolean caseSensitive) {
      Object p = RE2_PATTERNS.get((caseSensitive ? "C" : "I") + regex);
      return p == NOT_RE2 ? null : (com.google.re2j.Pattern) p;
   }

   public static <T> T runRegexBounded(CharSequence input, T fallback, Function<CharSequence, T> run) {
      return runBounded(input, fallback, run);
   }

   public static <T> T runJavaRegexBounded(CharSequence input, T fallback, Function<CharSequence, T> run) {
      return runBounded(input, fallback, run);
   }

   /** Runs on the input seen through a deadline check; past the time budget, gives fallback. */
   private static <T> T runBounded(CharSequence input, T fallback, Function<CharSequence, T> run) {
      try {
         return run.apply(new Bounded(input, System.currentTimeMillis() + BUDGET_MS));
      } catch (OutOfTime e) {
         // Only the input's length is logged.
         coldfusion.log.CFLogs.SERVER_LOG.warn("A regular expression ran out of time on an input of " + input.length() + " characters.");
         return fallback;
      }
   }

   private static final class OutOfTime extends RuntimeException {
      OutOfTime() {
         // No stack trace or suppression, so throwing it is cheap.
         super(null, null, false, false);
      }
   }

   private static final class Bounded implements CharSequence {
      private final CharSequence s;
      private final long deadline;
      private int calls;

      Bounded(CharSequence s, long deadline) {
         this.s = s;
         this.deadline = deadline;
      }

      public char charAt(int i) {
         // The clock is read every 4096 charAt calls, so a run overruns the budget by at most that
         // many reads.
         if ((++calls & 0xFFF) == 0 && System.currentTimeMillis() > deadline) {
            throw new OutOfTime();
         }
         return s.charAt(i);
      }

      public int length() {
         return s.length();
      }

      public CharSequence subSequence(int start, int end) {
         // Keeps the same deadline. The call counter starts again at zero.
         return new Bounded(s.subSequence(start, end), deadline);
      }

      public String toString() {
         return s.toString();
      }
   }
}
