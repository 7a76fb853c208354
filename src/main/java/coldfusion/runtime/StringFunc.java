/*
 * Implements script-level string functions: padding, searching, tokenizing, trimming, literal and
 * list replacement, substring extraction, per-character callback helpers, and regex find, replace
 * and match. The regex entry points REFind, REReplace, REMatch and REMatch2 read a runtime-service
 * flag to choose a java.util.regex path or a path that first asks SafeRegex for an re2j pattern
 * and falls back to java.util.regex when none is returned. Every regex path first consults
 * SafeRegex.regexGate and then runs its matcher inside a SafeRegex bounded runner. Compiled
 * patterns are shared through four static LRU caches, keyed by the pattern text or by the text
 * plus a case flag. Positions taken and returned are one-based, and callbacks run through
 * CFPage._invokeUDF on the page of the current FusionContext.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.server.ServiceFactory;
import coldfusion.util.LruCache;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.SafeRegex;

import com.google.re2j.Matcher;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * All members are static and the class is final, so it is used only as a library of functions and
 * nested exception types.
 */
public final class StringFunc {
    /**
     * Indexed by day number minus one, so day 1 is Sunday; DayOfWeekAsString checks the range
     * before indexing.
     */
    private static final String dayOfWeek[] = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

    // used for padding
    private static final String spaces = "                                     "; // preallocated string of spaces

    /**
     * Capacity of each of the four pattern caches below, read through SafeRegex.intSetting with
     * 2000 as the default.
     */
    private static final int PATTERN_CACHE_SIZE = SafeRegex.intSetting("coldfusion.saferegex.stringfunc.patterncachesize", 2000);

    /**
     * ORO patterns keyed by the pattern string alone; a compile error is wrapped in
     * RuntimeWrapper, whereas the cased cache raises MalformedRegularExpressionException.
     */
    private static final LruCache patternsOroDefault = new LruCache(PATTERN_CACHE_SIZE) {
        protected Object fetch(Object key) {
            try {
                return new Perl5Compiler().compile((String) key);
            } catch (MalformedPatternException e) {
                throw new RuntimeWrapper(e);
            }
        }
    };

    /**
     * ORO patterns keyed by CasedPatternKey; both variants compile with SINGLELINE_MASK, so a dot
     * also matches newlines, and the case-insensitive one adds CASE_INSENSITIVE_MASK.
     */
    private static final LruCache patternsOroCased = new LruCache(PATTERN_CACHE_SIZE) {
        protected Object fetch(Object key) {
            CasedPatternKey k = (CasedPatternKey) key;
            try {
                return new Perl5Compiler().compile(k.pattern, k.casesensitive ? Perl5Compiler.SINGLELINE_MASK : Perl5Compiler.SINGLELINE_MASK
                        | Perl5Compiler.CASE_INSENSITIVE_MASK);
            } catch (MalformedPatternException e) {
                // A bad pattern surfaces as MalformedRegularExpressionException carrying the
                // compiler message and the pattern text.
                throw new MalformedRegularExpressionException(e.getMessage(), k.pattern);
            }
        }
    };

    /**
     * java.util.regex patterns with default flags, keyed by the pattern string; REMatch uses this
     * cache, so its Java matching is always case-sensitive.
     */
    private static final LruCache patternsJavaDefault = new LruCache(PATTERN_CACHE_SIZE) {
        protected Object fetch(Object key) {
            try {
                return Pattern.compile((String) key);
            } catch (PatternSyntaxException e) {
                throw new RuntimeWrapper(e);
            }
        }
    };

    /**
     * java.util.regex patterns keyed by pattern and case flag; the REFind, REReplace and REMatch2
     * Java paths use it, including when they serve as the fallback for the re2j path.
     */
    private static final LruCache patternsJavaCased = new LruCache(PATTERN_CACHE_SIZE) {
        protected Object fetch(Object key) {
            CasedPatternKey k = (CasedPatternKey) key;
            try {
                return k.casesensitive ? Pattern.compile(k.pattern) : Pattern.compile(k.pattern, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                throw new MalformedRegularExpressionException(e.getMessage(), k.pattern);
            }
        }
    };

    /** Composite key (pattern and case sensitivity) for the cased pattern caches. */
    private static final class CasedPatternKey {
        final String pattern;
        final boolean casesensitive;

        CasedPatternKey(String pattern, boolean casesensitive) {
            this.pattern = pattern;
            this.casesensitive = casesensitive;
        }

        /**
         * Equal only when both the flag and the pattern text match, so one pattern cached
         * case-sensitively and case-insensitively occupies two separate entries.
         */
        public boolean equals(Object o) {
            if (!(o instanceof CasedPatternKey)) {
                return false;
            }
            CasedPatternKey other = (CasedPatternKey) o;
            return casesensitive == other.casesensitive && pattern.equals(other.pattern);
        }

        public int hashCode() {
            // Consistent with equals: the flag adds 1 to the pattern hash times 31, so the two
            // variants of one pattern usually land in different buckets.
            return pattern.hashCode() * 31 + (casesensitive ? 1 : 0);
        }
    }

    /**
     * Appended after every line Wrap emits and counted in its capacity estimate, so wrapped output
     * uses the host platform's line ending.
     */
    private static final String EOL = System.getProperty("line.separator");

    /**
     * ORO pattern used by normalizeOroReplacement to escape '$' and stray backslashes; compiled
     * once in the static block and left null if that compile fails.
     */
    static org.apache.oro.text.regex.Pattern escPattern;
    /**
     * ORO pattern used by normalizeOroReplacement to find a backslash followed by digits; compiled
     * once in the static block.
     */
    static org.apache.oro.text.regex.Pattern backrefPattern;
    /**
     * Character class matching any one character of regExSpecialChars, built in the static block.
     */
    static java.util.regex.Pattern escPatternJava;
    /**
     * Group 1 is the character before the matched position, or nothing at the start of input, so
     * re-emitting it and then a backslash puts the backslash right before the '$' or '\' that the
     * lookahead found.
     */
    static final String escSubstitution   = "$1\\\\";
    /**
     * The escaped '$' is emitted literally, so group 1 followed by '$' replaces the backslash of a
     * \N reference and the digits left untouched after it complete $N.
     */
    static final String backrefSubstitution  = "$1\\$";
    
    /**
     * Captures one regex metacharacter, including & and -, so REEscape can prefix each one with a
     * backslash.
     */
    private static final java.util.regex.Pattern ESCAPE_REGEX_PATTERN = java.util.regex.Pattern
            .compile("([\\|\\$\\^\\+\\?\\{\\}\\*\\.\\[\\]\\(\\)\\\\\\&\\-])");

    static {
        // Both catch blocks only print the stack trace, so a failed compile leaves its static
        // field null instead of stopping class initialization.
        try {
            Perl5Compiler compiler = new Perl5Compiler();
            // READ_ONLY_MASK lets this one compiled instance be shared by concurrent callers;
            // normalizeOroReplacement creates a fresh Perl5Matcher for each use.
            escPattern = compiler.compile("(\\A|.)(?=\\$|\\\\(?!\\\\*[\\dUuLlE]))", Perl5Compiler.READ_ONLY_MASK);
            backrefPattern = compiler.compile("(\\A|[^\\\\]|(\\A|[^\\\\])\\\\\\\\)\\\\(?=\\d+)", Perl5Compiler.READ_ONLY_MASK);
        
            // The replaceAll below puts a backslash before each of these characters so each one is
            // literal inside the character class built from them.
            String regExSpecialChars = "<([{\\^-=$!|]})?*+.>";
            String regExSpecialCharsRE = regExSpecialChars.replaceAll(".", "\\\\$0");
            escPatternJava = java.util.regex.Pattern.compile("["+regExSpecialCharsRE+"]");
        } catch (MalformedPatternException e) {
            e.printStackTrace();
        } catch (java.util.regex.PatternSyntaxException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Centers str in a field of flen spaces; because fstart rounds down, odd leftover padding goes
     * to the right, e.g. "ab" in width 5 gives fstart 1 and " ab  ". A string already at least
     * flen long comes back unchanged, never truncated.
     */
    public static String Cjustify(String str, int flen) {
        if (flen <= 0) {
            throw new InvalidFunctionArgException("CJustify", 2, flen, "positive integer");
        }
        int strlen = str.length();
        if (strlen >= flen) {
            return str;
        }
        int fstart = (flen - strlen) / 2;
        char[] s = new char[flen];
        for (int i = 0; i < flen; i++) {
            s[i] = ' ';
        }
        for (int i = 0; i < strlen; i++) {
            s[i + fstart] = str.charAt(i);
        }
        return new String(s);
    }

    /**
     * Pads on the right up to flen; the loop appends the whole spaces constant while more than its
     * length is missing and then a prefix for the rest, so widths larger than that constant still
     * work. Example: "abc" with flen 6 gains three spaces.
     */
    public static String Ljustify(String str, int flen) {
        if (flen <= 0) {
            throw new InvalidFunctionArgException("LJustify", 2, flen, "positive integer");
        }
        int strlen = str.length();
        if (strlen >= flen) {
            return str;
        }
        StringBuilder out = new StringBuilder(flen);
        out.append(str);
        do {
            int remain = flen - out.length();
            if (remain > spaces.length()) {
                out.append(spaces);
            } else {
                out.append(spaces.substring(0, remain));
            }
        } while (out.length() < flen);
        return out.toString();
    }

    /**
     * Builds flen minus strlen spaces first, in chunks of the spaces constant, then appends str;
     * e.g. "abc" with flen 5 yields two spaces and then "abc". Longer or equal input is returned
     * unchanged.
     */
    public static String Rjustify(String str, int flen) {
        int strlen = str.length();
        if (flen <= 0) {
            throw new InvalidFunctionArgException("RJustify", 2, flen, "positive integer");
        }
        if (strlen >= flen) {
            return str;
        }
        StringBuilder out = new StringBuilder(flen);
        do {
            int remain = flen - strlen - out.length();
            if (remain > spaces.length()) {
                out.append(spaces);
            } else {
                out.append(spaces.substring(0, remain));
            }
        } while (out.length() < (flen - strlen));
        out.append(str);
        return out.toString();
    }

    /**
     * Collapses any String comparison result to -1, 0 or 1; with nocase it uses
     * compareToIgnoreCase, which compares character by character after case folding.
     */
    public static int compare(String s1, String s2, boolean nocase) {
        int i = (nocase) ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
        if (i == 0) {
            return 0;
        }
        return (i < 0) ? -1 : 1;
    }

    /**
     * Out-of-range numbers return a fixed message string instead of throwing.
     */
    public static String DayOfWeekAsString(int num) {
        if (num < 1 || num > 7) {
            return "Invalid DayOfWeek";
        } else {
            return dayOfWeek[num - 1];
        }
    }

    /**
     * Converts between the one-based start and result and Java's zero-based indexOf: a miss gives
     * -1 + 1 = 0. An empty sub returns start unchanged. Example: Find("c", "abc", 1) searches from
     * index 0, finds 2 and returns 3.
     */
    public static int Find(String sub, String str, int start) {
        if (sub.length() == 0) {
            return start;
        }
        return str.indexOf(sub, start - 1) + 1;
    }

    public static int FindNoCase(String sub, String str, int start) {
        if (sub.length() == 0) {
            return start;
        }
        String lowerStr = str.toLowerCase();

        int subLen = sub.length();
        int strLen = str.length();

        String lowerSub;
        // The fast path is taken only when lowercasing kept both lengths. Some characters
        // lowercase to more than one char, and then indexes in lowerStr would not line up with str, so
        // the fallback compares each window of the original with equalsIgnoreCase.
        if ((lowerStr.length() == strLen) && ((lowerSub = sub.toLowerCase()).length() == subLen)) {
            // Same conversion as Find: the zero-based index plus one, so a miss returns 0.
            int idx = lowerStr.indexOf(lowerSub, start - 1);
            return idx + 1;
        } else {
            // Tries every window start from start-1 while a full window of subLen still fits in
            // str; returns 0 when none equals sub ignoring case.
            for (int i = start - 1; (i + subLen) <= strLen; i++) {
                if (str.substring(i, i + subLen).equalsIgnoreCase(sub)) {
                    return i + 1;
                }
            }
            return 0;
        }
    }

    /**
     * Returns the one-based position of the earliest character of str, at or after start, that
     * occurs in set, or 0 when none does. It runs one indexOf per set character and keeps the
     * smallest index. Example: set "xb", str "abcb", start 1: 'x' is absent, 'b' is at index 1, so
     * the result is 2.
     */
    public static int FindOneOf(String set, String str, int start) {
        int length = set.length();
        if (length == 0) {
            return 0;
        }
        int startpos = start - 1;
        // str.length() serves as the not-found sentinel: any real index is smaller, and the return
        // maps the sentinel to 0.
        int min = str.length();
        for (int i = 0; i < length; i++) {
            char ch = set.charAt(i);

            int idx = str.indexOf(ch, startpos);
            if ((idx < min) && (idx != -1)) {
                min = idx;
                // A hit exactly at startpos cannot be beaten, so the remaining set characters are
                // not searched.
                if (min == startpos) {
                    break;
                }
            }
        }
        return (min < str.length()) ? min + 1 : 0;
    }

    /**
     * Tokens come from StringTokenizer, so every character of delimiter separates and runs of
     * delimiters never produce empty tokens; an index beyond the last token returns "". Example:
     * GetToken("a,,b", 2, ",") returns "b".
     */
    public static String GetToken(String str, int index, String delimiter) {
        if (index <= 0) {
            throw new InvalidFunctionArgException("GetToken", 2, index, "positive integer");
        }

        StringTokenizer tokenizer = new StringTokenizer(str, delimiter);
        int tokenCount = tokenizer.countTokens();
        if (tokenCount < index || index < 1) {
            return "";
        } else {
            // Discards index-1 tokens so that the following nextToken is the one requested.
            for (int i = index - 1; i > 0; i--) {
                tokenizer.nextToken();
            }
            return tokenizer.nextToken();
        }
    }

    /**
     * Raised by Insert for a negative position; carries no further detail.
     */
    public static class InsertParamsNegativeIndexException extends ExpressionException {
        public InsertParamsNegativeIndexException() {
            super();
        }
    }

    /**
     * Raised by Insert when the position lies past the end of the string; its public fields expose
     * the input, the requested one-based position and the input length.
     */
    public static class InsertParamsException extends ExpressionException {
        public String inp_str;

        public int start;

        public int length;

        public InsertParamsException(String str, int pos) {
            super();
            inp_str = str;
            start = pos;
            length = inp_str.length();
        }
    }

    /**
     * Inserts sub after the first pos characters of str: pos 0 prepends, pos equal to the length
     * appends and a larger pos throws. Example: Insert("X", "abc", 2) gives "abXc".
     */
    public static String Insert(String sub, String str, int pos) {
        if (pos < 0) {
            throw new InsertParamsNegativeIndexException();
        }
        int p = pos - 1;
        if (p == -1) {
            return sub + str;
        } else {
            // Reached for any pos greater than the length; with an empty str every pos of 1 or
            // more ends here.
            if (p > str.length() - 1) {
                throw new InsertParamsException(str, pos);
            }
            if (p == str.length() - 1) {
                return str + sub;
            }
            return str.substring(0, p + 1) + sub + str.substring(p + 1);
        }
    }

    /**
     * Returns the text after the leading run of space, tab, CR and LF characters; any other
     * character, including other whitespace such as a form feed, stops the scan.
     */
    public static String LTrim(String s) {
        if (s.length() == 0) {
            return "";
        }
        int length = s.length();
        int i = 0;
        while (i < length) {
            char ch = s.charAt(i);
            // only space, tab, carriage return and line feed count as whitespace here
            if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
                i++;
            } else {
                break;
            }
        }
        return s.substring(i);
    }

    /**
     * Scans back from the last character; when every character is trimmable, i ends at -1 and the
     * result is the empty string.
     */
    public static String RTrim(String s) {
        if (s.length() == 0) {
            return "";
        }
        int i = s.length() - 1;
        while (i >= 0) {
            char ch = s.charAt(i);
            // only space, tab, carriage return and line feed count as whitespace here
            if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
                i--;
            } else {
                break;
            }
        }
        return s.substring(0, i + 1);
    }

    /**
     * Raised by RemoveChars when start lies past the end of the string; its fields keep the
     * string, the start and the length.
     */
    public static class RemoveCharsParamsException extends ExpressionException {
        public String inp_str;

        public int start;

        public int length;

        public RemoveCharsParamsException(String str, int start) {
            super();
            this.inp_str = str;
            this.start = start;
            length = inp_str.length();
        }
    }

    /**
     * Removes count characters starting at one-based start, clipped at the end of the string.
     * Example: RemoveChars("abcdef", 2, 3) has p 1 and c 2, keeps "a" plus the text from index 4,
     * giving "aef". A count of 0 gives c -1 and returns the string unchanged.
     */
    public static String RemoveChars(String str, int start, int count) {
        String retstr = null;

        if (start < 1) {
            throw new InvalidFunctionArgException("RemoveChars", 2, start, "positive integer");
        }
        if (count < 0) {
            throw new InvalidFunctionArgException("RemoveChars", 3, count, "non-negative integer");
        }
        // Start equal to the length is still accepted and removes from the last character on; only
        // a start beyond the length throws.
        if (start > str.length()) {
            throw new RemoveCharsParamsException(str, start);
        } else {
            int p = start - 1;
            int c = count - 1;
            if ((p >= 0) && (p < str.length())) {
                if (p + c >= str.length()) {
                    retstr = str.substring(0, p);
                } else {
                    retstr = str.substring(0, p) + str.substring(p + c + 1);
                }
            } else {
                retstr = str;
            }
        }

        return retstr;
    }

    /**
     * The zero check comes before the sign check, so count 0 returns "" even for an empty str; the
     * builder is presized to count times the length of str.
     */
    public static String RepeatString(String str, int count) {
        if (count == 0) {
            return "";
        }
        if (count < 0) {
            throw new InvalidFunctionArgException("RepeatString", 2, count, "non-negative integer");
        }
        StringBuilder finalstr = new StringBuilder(count * str.length());
        for (int i = 0; i < count; i++) {
            finalstr.append(str);
        }
        return finalstr.toString();
    }

    /**
     * Core of Replace and ReplaceNoCase: finds search in the input left to right and substitutes
     * either a fixed string or, when strOrCallbackUDF is a UDFMethod, the callback's result for
     * each match. In case-insensitive mode both strings are uppercased and the indexes found there
     * slice the original, so text outside matches keeps its casing. Scope "ALL" replaces every
     * occurrence; any other value replaces only the first.
     */
    public static String Replace(String input_orig, String search_orig, Object strOrCallbackUDF, String scope,
            boolean casesensitive) {

        int searchlength = search_orig.length();
        boolean isCallBackDefined = false;
        String replace = null;

        // Only a UDFMethod counts as a callback; any other value is converted once with
        // Cast._String and reused for every match.
        if (strOrCallbackUDF instanceof UDFMethod) {
            isCallBackDefined = true;
        } else {
            replace = Cast._String(strOrCallbackUDF);
        }
        // An empty search string returns the input untouched instead of matching between every
        // pair of characters.
        if (searchlength == 0) {
            return input_orig;
        }

        String input, search;
        if (casesensitive) {
            input = input_orig;
            search = search_orig;
        } else {
            input = converToUpper(input_orig).toString();
            search = converToUpper(search_orig).toString();
        }

        int index = input.indexOf(search);
        if (index == -1) {
            return input_orig;
        }
        StringBuilder output = new StringBuilder(input.length());
        int lastindex = 0;
        if (scope.equalsIgnoreCase("ALL")) {
            int count = 1;
            while (index != -1) {
                // Callback arguments are the search text (uppercased in no-case mode), the
                // zero-based index of the match, the original input and a one-based match counter.
                if (isCallBackDefined) {
                    replace = invokeCallback_replace((UDFMethod) strOrCallbackUDF, new Object[] { search, index,
                            input_orig, count++ });
                }

                output.append(input_orig.substring(lastindex, index)).append(replace);

                // Searching resumes after the whole match, so matches never overlap: replacing
                // "aa" in "aaa" touches only the first two characters.
                lastindex = index + searchlength;
                index = input.indexOf(search, lastindex);
            }
        } else {
            if (isCallBackDefined) {
                replace = invokeCallback_replace((UDFMethod) strOrCallbackUDF, new Object[] { search, index,
                        input_orig, 1 });
            }

            output.append(input_orig.substring(0, index)).append(replace);
            lastindex = index + searchlength;
        }
        // Copies whatever follows the last match; when the final match ends the input there is
        // nothing left to copy.
        if (lastindex < input.length()) {
            output.append(input_orig.substring(lastindex));
        }
        return output.toString();
    }

    /**
     * Uppercases one char at a time with Character.toUpperCase, so the result always has the same
     * length as orig and indexes found in it line up with the original string, which
     * String.toUpperCase does not guarantee.
     */
    private static String converToUpper(String orig) {
        char[] carraySearchOrig = orig.toCharArray();
        for (int i = 0; i < carraySearchOrig.length; i++) {
            carraySearchOrig[i] = Character.toUpperCase(carraySearchOrig[i]);
        }

        return new String(carraySearchOrig);
    }

    /**
     * Invokes the user function on the page of the current FusionContext and returns the toString
     * of its result; any throwable, checked or not, is wrapped in RuntimeWrapper.
     */
    private static String invokeCallback_replace(UDFMethod callBackFunc, Object[] params) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        try {
            return CFPage._invokeUDF(callBackFunc, callBackFunc.getName(), cfpage, params).toString();
        } catch (Throwable throwable) {
            throw new RuntimeWrapper(throwable);
        }
    }

    /**
     * Fixed-string overload that always matches case-sensitively.
     */
    public static String Replace(String input, String search, String replace, String scope) {
        return Replace(input, search, replace, scope, true);
    }

    /**
     * Fixed-string overload that matches without regard to case.
     */
    public static String ReplaceNoCase(String input, String search, String replace, String scope) {
        return Replace(input, search, replace, scope, false);
    }

    /**
     * Runs Replace on the text from one-based start onward and reattaches the untouched prefix;
     * start must lie within the string, so an empty input always throws. Example: Replace("aXaX",
     * "X", "-", "ALL", 3) keeps "aX" and returns "aXa-". Indexes passed to a callback are relative
     * to the suffix.
     */
    public static String Replace(String input, String search, Object strOrCallbackUDF, String scope, int start) {
        String result;

        if (start < 1 || start > input.length()) {
            throw new IllegalArgumentException(RB.getString(CFPage.class, "CFPage.replace.start", (Integer) start));
        }

        result = Replace(input.substring(start - 1), search, strOrCallbackUDF, scope, true);

        if (start == 1) {
            return result;
        } else {
            return input.substring(0, start - 1) + result;
        }
    }

    /**
     * Same as the start-taking Replace, but matching without regard to case.
     */
    public static String ReplaceNoCase(String input, String search, Object strOrCallbackUDF, String scope, int start) {
        String result;

        if (start < 1 || start > input.length()) {
            throw new IllegalArgumentException(RB.getString(CFPage.class, "CFPage.replace.start", (Integer) start));
        }

        result = Replace(input.substring(start - 1), search, strOrCallbackUDF, scope, false);

        if (start == 1) {
            return result;
        } else {
            return input.substring(0, start - 1) + result;
        }
    }

    /**
     * Pairs each search token of s1s with the next replacement token of s2s and applies each pair
     * in turn as a replace-all over s, so later pairs also act on text produced by earlier ones.
     * Both lists are split on the delimiters after ListFunc.escapeDelim with a limit of -1, which
     * keeps trailing empty fields.
     */
    public static String ReplaceList(String s, String s1s, String s2s, String s1sDelim, String s2sDelim,
            boolean includeEmptyFields, boolean casesensitive) {

        String s1sEscapedDelim = ListFunc.escapeDelim(s1sDelim, false);
        String s2sEscapedDelim = ListFunc.escapeDelim(s2sDelim, false);

        String tokens1[] = s1s.split(s1sEscapedDelim, -1);
        String tokens2[] = s2s.split(s2sEscapedDelim, -1);
        String r, t;

        int i = 0, j = 0;
        while (i < tokens1.length) {
            r = tokens1[i];
            // An empty search token is skipped without consuming a replacement token.
            if ("".equals(r)) {
                i++;
                continue;
            }

            if (j < tokens2.length) {
                t = tokens2[j];
            } else {
                t = "";
                // Once the replacement list runs out, each remaining search token is replaced with
                // "", and the flag stays true for the rest of the loop.
                includeEmptyFields = true;
            }

            // With includeEmptyFields false, an empty replacement token is skipped and the same
            // search token pairs with the next one. Example: s1s "a,b" and s2s "x,,y" replace a
            // with x, then b skips the empty field and takes y.
            if (!(includeEmptyFields || !"".equals(t))) {
                j++;
                continue;
            }

            i++;
            j++;
            if (casesensitive) {
                s = Replace(s, r, t, "ALL");
            } else {
                s = ReplaceNoCase(s, r, t, "ALL");
            }
        }
        return s;
    }

    /**
     * Breaks str into lines of at most limit characters, preferring to break at whitespace; every
     * line, including the last, is trimmed and ends with EOL. Example: Wrap("aaa bbb", 5, false)
     * backs up from index 5 to the space at 3 and yields "aaa", EOL, "bbb", EOL.
     */
    public static String Wrap(String str, int limit, boolean strip) {
        // Input shorter than the limit comes back unwrapped (line breaks still stripped when asked).
        // Input exactly as long as the limit is still wrapped and gains a trailing EOL.
        if (str == null || str.length() < limit || limit <= 0) {
            return strip && str != null ? str.replace('\r', ' ').replace('\n', ' ') : str;
        }

        StringBuilder sb;
        int length = str.length();
        // Capacity allows one EOL per limit characters plus room for ten more, so the builder
        // rarely has to grow.
        int initCapacity = length + (length / limit + 10) * EOL.length();
        sb = new StringBuilder(initCapacity);
        if (strip) {
            str = str.replace('\r', ' ');
            str = str.replace('\n', ' ');
        }
        boolean backtrack;
        int start = 0;
        while (start < str.length()) {
            int end = start + limit;
            if (end > str.length()) {
                end = str.length();
            }

            // Backs up from the tentative end to the nearest whitespace; when end is already the
            // end of the string no search is needed.
            while (end > 0 && end < str.length() && !Character.isWhitespace(str.charAt(end))) {
                end--;
            }

            backtrack = false;
            // No whitespace between start and end means a word longer than limit, so the line is
            // cut hard at start+limit and the next line starts right there.
            if (end <= start) {
                end = start + limit;
                backtrack = true;
            }
            sb.append(str.substring(start, end).trim());
            sb.append(EOL);
            if (backtrack) {
                start = end;
            } else {
                start = end + 1; // skip the found space
            }
        }

        return sb.toString();
    }

    /**
     * Returns the leading run of str containing no character from set: the first token is the
     * answer only if it begins at index 0, that is, if str does not begin with a set character.
     * Example: ("ab;c", ";") gives "ab" and (";ab", ";") gives "".
     */
    public static String SpanExcluding(String str, String set) {
        StringTokenizer tokenizer = new StringTokenizer(str, set);
        if (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int idx = str.indexOf(token);
            if (idx != 0) {
                return "";
            } else {
                return token;
            }
        } else {
            return "";
        }
    }

    /**
     * Counts leading characters that all occur in set and returns that prefix; for example ("aab
     * c", "ab") stops at the space and returns "aab", and a first character outside set gives "".
     */
    public static String SpanIncluding(String str, String set) {
        int len = str.length();
        int i = 0;
        while (i < len) {
            char c = str.charAt(i);
            if (set.indexOf(c) == -1) {
                break;
            }
            i++;
        }
        if (i == len) {
            return str;
        } else if (i > 0) {
            return str.substring(0, i);
        } else {
            return "";
        }
    }

    // result returned by REFind/REFindNoCase when nothing matches
    private static Object reFindNoMatchResult(boolean returnsub, String scope) {
        // Without returnsub the no-match value is 0; with it, a struct whose MATCH is [""] and
        // whose POS and LEN are [0], returned alone for scope ONE and otherwise wrapped in a
        // one-element array.
        if (!returnsub) {
            return new Integer(0); // no match
        }
        Struct subexp = new Struct();
        Array match = new Array();
        match.addElement("");
        subexp.put("MATCH", match);
        Array a = new Array();
        a.addElement((Integer) 0);
        subexp.put("POS", a);
        // A clone, so POS and LEN are separate arrays and changing one leaves the other as it is.
        subexp.put("LEN", a.clone());
        if (scope.equalsIgnoreCase("ONE")) {
            return subexp;
        }
        Array returnVal = new Array(1);
        returnVal.add(subexp);
        return returnVal;
    }

    // REFind and REFindNoCase
    private static Object _REFind(String regexpr, String str, int start, boolean returnsub, String scope,
            boolean casesensitive) {
        // The no-match value is built first because the gate, the bounded runner and the matcher
        // can all return it.
        Object noMatch = reFindNoMatchResult(returnsub, scope);
        // When SafeRegex.regexGate refuses the pattern and input pair, the call reports no match
        // without running the regex.
        if (!SafeRegex.regexGate(regexpr, str)) {
            return noMatch;
        }
        com.google.re2j.Pattern pattern = SafeRegex.getRe2Pattern(regexpr, casesensitive);
        // With no re2j pattern for this expression, matching falls back to the java.util.regex
        // path, skipping the gate already passed.
        if (pattern == null) {
            return _REFindJavaAfterGate(regexpr, str, start, returnsub, scope, casesensitive, noMatch);
        }
        // The lambda matches on the CharSequence supplied by SafeRegex.runRegexBounded, which is
        // also given noMatch.
        return SafeRegex.runRegexBounded(str, noMatch,
                s -> _REFindRe2Match(pattern, s, start, returnsub, scope, casesensitive, noMatch));
    }

    /**
     * Treats a start below 1 as 1; a start past the end or no match yields noMatch. Scope ONE
     * returns the first match's one-based position or its sub-expression struct, ALL returns an
     * array of every match from start onward, and any other scope throws, naming REFind or
     * REFindNoCase by the case flag. Scope is checked only after a first match is found.
     */
    private static Object _REFindRe2Match(com.google.re2j.Pattern pattern, CharSequence str, int start,
            boolean returnsub, String scope, boolean casesensitive, Object noMatch) {
        if (start < 1) {
            start = 1;
        }
        Matcher matcher = pattern.matcher(str);
        int stringLen = str.length();
        Array returnVal = new Array(1);

        // find(start - 1) resets the matcher and searches from that zero-based index; later find()
        // calls continue after the previous match.
        if (start > stringLen || !matcher.find(start - 1)) {
            return noMatch;
        }

        if (scope.equalsIgnoreCase("ONE")) {
            if (returnsub) {
                return parseREFindResultRe2(matcher, true);
            }
            // Converts the zero-based match start to the one-based position callers expect, e.g. a
            // match at index 4 reports 5.
            return new Integer(matcher.start(0) + 1);
        }

        if (scope.equalsIgnoreCase("ALL")) {
            if (returnsub) {
                returnVal.add(parseREFindResultRe2(matcher, true));
                while (matcher.find()) {
                    returnVal.add(parseREFindResultRe2(matcher, true));
                }
            } else {
                returnVal.add(new Integer(matcher.start(0) + 1));
                while (matcher.find()) {
                    returnVal.add(new Integer(matcher.start(0) + 1));
                }
            }
            return returnVal;
        }

        if (casesensitive) {
            throw new InvalidFunctionArgValueException("scope", "REFind", scope, "ONE, ALL");
        }
        throw new InvalidFunctionArgValueException("scope", "REFindNoCase", scope, "ONE, ALL");
    }

    /**
     * Java-engine REFind: builds the no-match value, applies the same gate as the re2j path, then
     * matches with java.util.regex.
     */
    private static Object _REFindJava(String regexpr, String str, int start, boolean returnsub, String scope,
            boolean casesensitive) {
        Object noMatch = reFindNoMatchResult(returnsub, scope);
        if (!SafeRegex.regexGate(regexpr, str)) {
            return noMatch;
        }
        return _REFindJavaAfterGate(regexpr, str, start, returnsub, scope, casesensitive, noMatch);
    }

    /**
     * Shared tail of both REFind paths once the gate has passed: gets the cased Java pattern from
     * its cache and runs the match through SafeRegex.runJavaRegexBounded.
     */
    private static Object _REFindJavaAfterGate(String regexpr, String str, int start, boolean returnsub, String scope,
            boolean casesensitive, Object noMatch) {
        java.util.regex.Pattern pattern = getPatternJava(regexpr, casesensitive);
        // The lambda gets both the original str, used for the length checks, and the subject s
        // from the runner, which the matcher scans.
        return SafeRegex.runJavaRegexBounded(str, noMatch,
                s -> _REFindJavaMatch(pattern, str, s, start, returnsub, scope, casesensitive, noMatch));
    }

    /**
     * Returns the same result shapes as the re2j matcher, but limits scanning to a region from
     * start-1 to the string's length; with java.util.regex default region bounds, ^ and
     * lookarounds treat start-1 as the beginning of the input. As there, scope is validated only
     * after a match is found.
     */
    private static Object _REFindJavaMatch(java.util.regex.Pattern pattern, String str, CharSequence subject,
            int start, boolean returnsub, String scope, boolean casesensitive, Object noMatch) {
        if (start < 1) {
            start = 1;
        }
        java.util.regex.Matcher matcher = pattern.matcher(subject);
        int stringLen = str.length();
        if (start <= stringLen) {
            matcher = matcher.region((start - 1) >= 0 ? (start - 1) : 1, stringLen);
        }
        Array returnVal = new Array(1);
        // A start beyond the length skips matching altogether and returns noMatch.
        if (start <= stringLen && matcher.find()) {
            if (scope.equalsIgnoreCase("ONE")) {
                if (returnsub) {
                    return parseREFindResultJava(matcher, returnsub);
                }
                return new Integer(matcher.start(0) + 1);
            } else if (scope.equalsIgnoreCase("ALL")) {
                if (returnsub) {
                    returnVal.add(parseREFindResultJava(matcher, returnsub));
                    while (matcher.find()) {
                        returnVal.add(parseREFindResultJava(matcher, returnsub));
                    }
                } else {
                    returnVal.add(new Integer(matcher.start(0) + 1));
                    while (matcher.find()) {
                        returnVal.add(new Integer(matcher.start(0) + 1));
                    }
                }
                return returnVal;
            } else {
                if (casesensitive) {
                    throw new InvalidFunctionArgValueException("scope", "REFind", scope, "ONE, ALL");
                }
                throw new InvalidFunctionArgValueException("scope", "REFindNoCase", scope, "ONE, ALL");
            }
        } else {
            return noMatch;
        }
    }

    /**
     * Public entry: the runtime service's Java-engine flag selects the java.util.regex path;
     * otherwise the re2j-first path runs, which may itself fall back to java.util.regex. Both
     * paths return the same result shapes.
     */
    public static Object REFind(String regexpr, String str, int start, boolean returnsub, String scope,
            boolean casesensitive) {
        boolean useJavaRegexEngine = ServiceFactory.getRuntimeService().isJavaRegexEngineEnabled();

        if (!useJavaRegexEngine) {
            return _REFind(regexpr, str, start, returnsub, scope, casesensitive);
        } else {
            return _REFindJava(regexpr, str, start, returnsub, scope, casesensitive);
        }
    }

    /**
     * ORO variant: MatchResult.groups() counts group 0, so the loop covers the whole match and
     * then each sub-expression. POS is one-based and LEN is the end offset minus the begin offset;
     * without returnsub the struct stays empty.
     */
    static Struct parseREFindResult(MatchResult result, boolean returnsub) {
        int i, pos1, groups;
        List<String> match;
        List<Integer> pos, len;
        Struct subexp = new Struct();

        if (returnsub) {
            groups = result.groups();

            match = new ArrayList<String>(10);
            pos = new ArrayList<Integer>(10);
            len = new ArrayList<Integer>(10);
            for (i = 0; i < groups; i++) {
                pos1 = result.beginOffset(i);
                match.add(result.group(i));
                pos.add(pos1 + 1);
                len.add(result.endOffset(i) - pos1);
            }
            subexp.put("MATCH", match);
            subexp.put("POS", pos);
            subexp.put("LEN", len);
        }
        return subexp;
    }

    /**
     * groupCount() excludes group 0, hence the <= bound; an optional group that did not take part
     * has start -1 and end -1, so its POS is 0, its LEN 0 and its MATCH entry null.
     */
    private static Struct parseREFindResultJava(java.util.regex.Matcher result, boolean returnsub) {
        int i = 0, pos1, groups;
        List<String> match;
        List<Integer> pos, len;
        Struct subexp = new Struct();

        if (returnsub) {
            groups = result.groupCount();

            match = new ArrayList<String>(10);
            pos = new ArrayList<Integer>(10);
            len = new ArrayList<Integer>(10);
            for (i = 0; i <= groups; i++) {
                pos1 = result.start(i);
                pos.add(pos1 + 1);
                match.add(result.group(i));
                len.add(result.end(i) - pos1);
            }
            subexp.put("MATCH", match);
            subexp.put("POS", pos);
            subexp.put("LEN", len);
        }
        return subexp;
    }

    /**
     * re2j counterpart of parseREFindResultJava: entry 0 is the whole match, then each group in
     * order, with one-based POS and LEN computed as end minus start.
     */
    private static Struct parseREFindResultRe2(Matcher result, boolean returnsub) {
        int i = 0, pos1, groups;
        List<String> match;
        List<Integer> pos, len;
        Struct subexp = new Struct();

        if (returnsub) {
            groups = result.groupCount();

            match = new ArrayList<String>(10);
            pos = new ArrayList<Integer>(10);
            len = new ArrayList<Integer>(10);
            for (i = 0; i <= groups; i++) {
                pos1 = result.start(i);
                pos.add(pos1 + 1);
                match.add(result.group(i));
                len.add(result.end(i) - pos1);
            }
            subexp.put("MATCH", match);
            subexp.put("POS", pos);
            subexp.put("LEN", len);
        }
        return subexp;
    }

    // REReplace and REReplaceNoCase
    private static String _REReplace(String str, String regexpr, Object strOrCallBackFunc, String scope,
            boolean casesensitive) {
        // An empty pattern is rejected before the gate, so it throws on both engines.
        if (regexpr.length() == 0) {
            throw new InvalidFunctionArgValueEmptyException("2", "REReplace");
        }
        // When the gate refuses, the input comes back unchanged, as if nothing matched.
        if (!SafeRegex.regexGate(regexpr, str)) {
            return str;
        }
        com.google.re2j.Pattern pattern = SafeRegex.getRe2Pattern(regexpr, casesensitive);
        if (pattern == null) {
            return _REReplaceJavaAfterGate(str, regexpr, strOrCallBackFunc, scope, casesensitive);
        }
        // str serves both as the value given to the bounded runner and as the source text for
        // callback arguments.
        return SafeRegex.runRegexBounded(str, str,
                s -> _REReplaceRe2Match(str, s, pattern, strOrCallBackFunc, scope));
    }

    /**
     * Replaces the first match (ONE) or every match (ALL) with appendReplacement and appendTail; a
     * fixed replacement is first rewritten by normalizeOroReplacement so \N backreferences work as
     * $N in re2j. Scope is checked before matching, so a bad scope throws even when nothing
     * matches.
     */
    private static String _REReplaceRe2Match(String str, CharSequence subject, com.google.re2j.Pattern pattern,
            Object strOrCallBackFunc, String scope) {
        boolean replaceAll = scope.equalsIgnoreCase("ALL");
        if (!replaceAll && !scope.equalsIgnoreCase("ONE")) {
            throw new InvalidFunctionArgValueException("scope", "REReplace", scope, "ONE, ALL");
        }
        boolean callbackDefined = strOrCallBackFunc instanceof UDFMethod;
        // The fixed replacement is normalized once for all matches; callback results skip
        // normalization and are quoted per match instead.
        String replacement = callbackDefined ? null : normalizeOroReplacement(Cast._String(strOrCallBackFunc));

        StringBuffer result = new StringBuffer();
        Matcher matcher = pattern.matcher(subject);
        int count = 1;

        while (matcher.find()) {
            // a callback is invoked once per match and its result taken literally
            String currentReplacement = replacement;
            if (callbackDefined) {
                Struct match = parseREFindResultRe2(matcher, true);
                // Besides the group lists the struct gets "matches", the whole matched text;
                // callback arguments are this struct, the zero-based start, the original string
                // and a one-based counter.
                match.put("matches", str.substring(matcher.start(), matcher.end()));
                currentReplacement = invokeCallback_replace((UDFMethod) strOrCallBackFunc,
                        new Object[] { match, matcher.start(), str, count++ });
                currentReplacement = Matcher.quoteReplacement(currentReplacement);
            }
            matcher.appendReplacement(result, currentReplacement);
            // For ONE the loop ends after the first append, leaving everything after that match to
            // appendTail.
            if (!replaceAll) {
                break;
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    // escapes literal '$' and '\' and turns \N backreferences into $N for the re2j replacement syntax
    private static String normalizeOroReplacement(String replacement) {
        // Step one inserts a backslash before every '$' and before each '\' that does not begin a
        // backslash run ending in a digit or one of U, u, L, l, E, which keeps backreferences and
        // case escapes. Example: "\1-$" becomes "\1-\$".
        replacement = Util.substitute(new Perl5Matcher(), escPattern,
                new Perl5Substitution(escSubstitution, Perl5Substitution.INTERPOLATE_ALL), replacement, -1);
        // Step two rewrites a backslash followed by digits into '$' when it is preceded by no
        // backslash or by an escaped pair; the example above ends as "$1-\$".
        return Util.substitute(new Perl5Matcher(), backrefPattern, new Perl5Substitution(backrefSubstitution,
                Perl5Substitution.INTERPOLATE_ALL), replacement, -1);
    }

    /**
     * Java-engine REReplace: same empty-pattern check and gate as the re2j path, after which the
     * replacement is applied in java.util.regex syntax without normalization.
     */
    private static String _REReplaceJava(String str, String regexpr, Object strOrCallBackFunc, String scope,
            boolean casesensitive) {
        if (regexpr.length() == 0) {
            throw new InvalidFunctionArgValueEmptyException("2", "REReplace");
        }
        if (!SafeRegex.regexGate(regexpr, str)) {
            return str;
        }
        return _REReplaceJavaAfterGate(str, regexpr, strOrCallBackFunc, scope, casesensitive);
    }

    /**
     * Shared Java tail, also reached as the re2j path's fallback; the input string is the value
     * given to the bounded runner.
     */
    private static String _REReplaceJavaAfterGate(String str, String regexpr, Object strOrCallBackFunc, String scope,
            boolean casesensitive) {
        java.util.regex.Pattern pattern = getPatternJava(regexpr, casesensitive);
        return SafeRegex.runJavaRegexBounded(str, str,
                s -> _REReplaceJavaMatch(pattern, str, s, strOrCallBackFunc, scope));
    }

    /**
     * Scope is validated inside the loop here, so an invalid scope throws only when there is at
     * least one match. A fixed replacement goes straight to appendReplacement, so $n group
     * references and backslash escapes in it are interpreted by java.util.regex.
     */
    private static String _REReplaceJavaMatch(java.util.regex.Pattern pattern, String str, CharSequence subject,
            Object strOrCallBackFunc, String scope) {
        boolean isCallBackFuncDefined = false;
        String replace = null;
        if (strOrCallBackFunc instanceof UDFMethod) {
            isCallBackFuncDefined = true;
        } else {
            replace = Cast._String(strOrCallBackFunc);
        }

        StringBuffer sb = new StringBuffer();
        java.util.regex.Matcher matcher = pattern.matcher(subject);
        int count = 1;
        while (matcher.find()) {
            if (!(scope.equalsIgnoreCase("ONE") || scope.equalsIgnoreCase("ALL"))) {
                throw new InvalidFunctionArgValueException("scope", "REReplace", scope, "ONE, ALL");
            } else {
                if (isCallBackFuncDefined) {
                    Struct match = parseREFindResultJava(matcher, true);
                    match.put("matches", str.substring(matcher.start(), matcher.end()));
                    replace = invokeCallback_replace((UDFMethod) strOrCallBackFunc, new Object[] { match,
                            matcher.start(), str, count++ });
                }
                // appendReplacement reads $n and \ in the replacement; a callback's return value is
                // quoted so that it is inserted literally, as on the RE2 path.
                matcher.appendReplacement(sb, isCallBackFuncDefined ? java.util.regex.Matcher.quoteReplacement(replace) : replace);
                // Breaking after the first append leaves the rest of the input to appendTail.
                if (scope.equalsIgnoreCase("ONE")) {
                    break;
                }
            }
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Keeps the characters for which the callback returns true, calling it with the character, its
     * one-based position and the whole string. A null or non-boolean result becomes
     * InvalidReturnTypeForListFilterException; any other throwable is wrapped in RuntimeWrapper.
     */
    public static String Filter(String string, UDFMethod filterFunc) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Object token;
        Object retVal = null;
        StringBuilder result_list = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            // charAt autoboxes to Character, so the callback receives a character object rather
            // than a one-character string.
            token = string.charAt(i);
            try {
                Object[] args = { token, ((i + 1) /* array index */), string };
                retVal = CFPage._invokeUDF(filterFunc, filterFunc.getName(), cfpage, args);
                if (retVal == null) {
                    throw new ListFunc.InvalidReturnTypeForListFilterException();
                }
                // to ensure that non boolean type values are not returned
                if (Cast._boolean(retVal)) {
                    result_list.append(token);
                }
            } catch (ListFunc.InvalidReturnTypeForListFilterException ex) {
                throw ex;
            } catch (Cast.BooleanConversionException ex) {
                throw new ListFunc.InvalidReturnTypeForListFilterException();
            } catch (Cast.BooleanStringConversionException ex) {
                throw new ListFunc.InvalidReturnTypeForListFilterException();
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }
        return result_list.toString();
    }

    /**
     * Calls the closure once per character with the character, its one-based position and the
     * string; return values are ignored, and any throwable ends the loop wrapped in
     * RuntimeWrapper.
     */
    public static void StringEach(String string, UDFMethod closureFunc) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Object item;
        for (int i = 0; i < string.length();) {
            item = string.charAt(i);
            try {
                Object[] args = { item, (i + 1), string };
                CFPage._invokeUDF(closureFunc, closureFunc.getName(), cfpage, args);
                // i advances inside the try, only after the call returns; a throw leaves the loop
                // without advancing.
                i++;
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }

        }
    }

    /**
     * Concatenates Cast._String of each callback result in order, so a callback may contribute any
     * number of characters, including none.
     */
    public static String StringMap(String string, UDFMethod callbackFunc) {
        FusionContext fusionContext = FusionContext.getCurrent();
        Object item, retVal;
        StringBuilder result = new StringBuilder();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        for (int i = 0; i < string.length();) {
            item = string.charAt(i);
            try {
                Object[] args = { item, (i + 1), string };
                retVal = CFPage._invokeUDF(callbackFunc, callbackFunc.getName(), cfpage, args);
                result.append(Cast._String(retVal));
                i++;
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }

        }
        return result.toString();
    }

    /**
     * Folds the characters into an accumulator that starts as initialValue, passing accumulator,
     * character, one-based position and string; reverseOrder walks from the last index down to 0.
     * An empty string returns initialValue without calling the function.
     */
    public static Object StringReduce(String string, UDFMethod reduceFunc, Object initialValue, boolean reverseOrder) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
        Object result = initialValue;
        int begin = reverseOrder ? string.length() - 1 : 0;
        int end = reverseOrder ? -1 : string.length();
        int increment = reverseOrder ? -1 : 1;
        Object item;

        // Testing != instead of < lets one loop serve both directions; for "abc" reversed, i takes
        // 2, 1, 0 and stops at -1.
        for (int i = begin; i != end; i += increment) {
            item = string.charAt(i);
            try {
                Object[] args = { result, item, (i + 1), string };
                result = CFPage._invokeUDF(reduceFunc, reduceFunc.getName(), cfpage, args);
            } catch (Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }
        return result;
    }

    /**
     * Returns true at the first character whose callback result casts to true, and false when none
     * does, so an empty string gives false. NeoException passes through unchanged and any other
     * throwable is wrapped.
     */
    public static boolean some(String string, UDFMethod someClosure) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Object item, retVal;
        int arrayIndex;
        for (int i = 0; i < string.length(); i++) {
            item = string.charAt(i);
            try {
                arrayIndex = i + 1;
                retVal = CFPage._invokeUDF(someClosure, someClosure.getName(), cfpage, new Object[] { item,
                        arrayIndex, string });
                if (!Cast._boolean(retVal)) {
                    continue;
                } else {
                    return true;
                }
            } catch (Throwable throwable) {
                if (throwable instanceof NeoException) {
                    throw (NeoException) throwable;
                } else {
                    throw new RuntimeWrapper(throwable);
                }
            }
        }
        return false;
    }

    /**
     * Mirror of some: stops at the first result that casts to false, so an empty string gives
     * true.
     */
    public static boolean every(String string, UDFMethod everyClosure) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Object item, retVal;
        int arrayIndex;
        for (int i = 0; i < string.length(); i++) {
            item = string.charAt(i);
            try {
                arrayIndex = i + 1;
                retVal = CFPage._invokeUDF(everyClosure, everyClosure.getName(), cfpage, new Object[] { item,
                        arrayIndex, string });
                if (Cast._boolean(retVal)) {
                    continue;
                } else {
                    return false;
                }
            } catch (Throwable throwable) {
                if (throwable instanceof NeoException) {
                    throw (NeoException) throwable;
                } else {
                    throw new RuntimeWrapper(throwable);
                }
            }
        }
        return true;
    }

    // REReplace and REReplaceNoCase
    public static String REReplace(String str, String regexpr, Object strOrCallBackFunc, String scope,
            boolean casesensitive) {
        // Engine choice as in REFind: the Java-engine flag sends the call to the java.util.regex
        // path, otherwise the re2j-first path runs with its own fallback.
        boolean useJavaRegexEngine = ServiceFactory.getRuntimeService().isJavaRegexEngineEnabled();
        if (useJavaRegexEngine) {
            return _REReplaceJava(str, regexpr, strOrCallBackFunc, scope, casesensitive);
        }
        return _REReplace(str, regexpr, strOrCallBackFunc, scope, casesensitive);
    }

    /**
     * This function escapes special regex characters in the input string and 
     * returns an escaped output string.
     */
    public static String REEscape(String regexpr) {
        // Each captured metacharacter is replaced by the Java replacement "\\$1", a literal
        // backslash followed by group 1; e.g. "a.b" becomes "a\.b".
        return ESCAPE_REGEX_PATTERN.matcher(regexpr).replaceAll("\\\\$1");
    }

    /**
     * Any char above 127 makes the result false; an empty sequence gives true.
     */
    public static boolean isAllASCII(CharSequence dest) {
        int length = dest.length();
        for (int i = 0; i < length; i++) {
            if (dest.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the text of every match, in order, into an array; a refused gate gives an empty
     * array, and no re2j pattern falls back to the Java path.
     */
    private static Array _REMatch2(String strinput, String regexpr, boolean casesensitive) {
        if (!SafeRegex.regexGate(regexpr, strinput)) {
            return new Array(1);
        }
        com.google.re2j.Pattern pattern = SafeRegex.getRe2Pattern(regexpr, casesensitive);
        if (pattern == null) {
            return _REMatch2JavaAfterGate(strinput, regexpr, casesensitive);
        }
        // A fresh empty Array is the value given to the bounded runner, matching what the gate
        // returns on refusal.
        return SafeRegex.runRegexBounded(strinput, new Array(1), s -> {
            Array result = new Array(1);
            Matcher matcher = pattern.matcher(s);
            while (matcher.find()) {
                result.add(matcher.group(0));
            }
            return result;
        });
    }

    private static Array _REMatch2Java(String strinput, String regexpr, boolean casesensitive) {
        if (!SafeRegex.regexGate(regexpr, strinput)) {
            return new Array(1);
        }
        return _REMatch2JavaAfterGate(strinput, regexpr, casesensitive);
    }

    /**
     * Java tail shared with the re2j fallback; uses the case-aware pattern cache like REFind.
     */
    private static Array _REMatch2JavaAfterGate(String strinput, String regexpr, boolean casesensitive) {
        java.util.regex.Pattern pattern = getPatternJava(regexpr, casesensitive);
        return SafeRegex.runJavaRegexBounded(strinput, new Array(1), s -> {
            Array retval = new Array(1);
            java.util.regex.Matcher matcher = pattern.matcher(s);
            while (matcher.find()) {
                retval.add(matcher.group(0));
            }
            return retval;
        });
    }

    /**
     * Public REMatch2 entry, choosing the engine the same way as REFind.
     */
    public static Array REMatch2(String strinput, String regexpr, boolean casesensitive) {
        boolean useJavaRegexEngine = ServiceFactory.getRuntimeService().isJavaRegexEngineEnabled();

        if (useJavaRegexEngine) {
            return _REMatch2Java(strinput, regexpr, casesensitive);
        } else {
            return _REMatch2(strinput, regexpr, casesensitive);
        }
    }

    /**
     * Whole-input match test: the re2j pattern is always requested case-sensitive and the Java
     * fallback uses the default-flag cache, so matching is case-sensitive on both engines.
     */
    private static boolean _REMatch(String input, String regexpr) {
        if (!SafeRegex.regexGate(regexpr, input)) {
            return false;
        }
        com.google.re2j.Pattern pattern = SafeRegex.getRe2Pattern(regexpr, true);
        if (pattern == null) {
            java.util.regex.Pattern javaPattern = getPatternJava(regexpr);
            return SafeRegex.runJavaRegexBounded(input, Boolean.FALSE,
                    s -> javaPattern.matcher(s).matches());
        }
        // matches() here requires the whole input to match, on both engines.
        return SafeRegex.runRegexBounded(input, Boolean.FALSE,
                s -> pattern.matcher(s).matches());
    }

    /**
     * Java-engine variant with the same gate; false is returned when the gate refuses and is the
     * value given to the bounded runner.
     */
    private static boolean _REMatchJava(String input, String regexpr) {
        if (!SafeRegex.regexGate(regexpr, input)) {
            return false;
        }
        java.util.regex.Pattern pattern = getPatternJava(regexpr);
        return SafeRegex.runJavaRegexBounded(input, Boolean.FALSE,
                s -> pattern.matcher(s).matches());
    }

    /**
     * Engine chosen like REFind; the result is true only when the pattern matches the entire
     * input.
     */
    public static boolean REMatch(String input, String regexpr) {
        boolean useJavaRegexEngine = ServiceFactory.getRuntimeService().isJavaRegexEngineEnabled();
        if (useJavaRegexEngine) {
            return _REMatchJava(input, regexpr);
        }
        return _REMatch(input, regexpr);
    }

    /**
     * Goes through the default ORO cache, where fetch compiles the pattern and wraps a
     * MalformedPatternException in RuntimeWrapper.
     */
    public static org.apache.oro.text.regex.Pattern getPattern(String strPattern) {
        return (org.apache.oro.text.regex.Pattern) patternsOroDefault.get(strPattern);
    }

    /**
     * Keyed by pattern and flag; a bad pattern raises MalformedRegularExpressionException from the
     * cache's fetch.
     */
    public static org.apache.oro.text.regex.Pattern getPattern(String strPattern, boolean casesensitive) {
        return (org.apache.oro.text.regex.Pattern) patternsOroCased.get(new CasedPatternKey(strPattern, casesensitive));
    }

    /**
     * Default-flag Java pattern; a PatternSyntaxException from fetch arrives wrapped in
     * RuntimeWrapper.
     */
    public static java.util.regex.Pattern getPatternJava(String strPattern) {
        return (java.util.regex.Pattern) patternsJavaDefault.get(strPattern);
    }
    
    /**
     * Case-aware Java pattern used by the REFind, REReplace and REMatch2 Java paths.
     */
    public static java.util.regex.Pattern getPatternJava(String strPattern, boolean casesensitive) {
        return (java.util.regex.Pattern) patternsJavaCased.get(new CasedPatternKey(strPattern, casesensitive));
    }
    
    /**
     * Returns the first count characters, clipped to the string; a negative count drops that many
     * characters from the end instead. Examples: Left("abcdef", 2) is "ab", Left("abcdef", -2) is
     * "abcd", and Left("ab", -5) returns "ab" whole because the count exceeds the length. Zero
     * throws.
     */
    public static String Left(String str, int count) {
        int len = str.length();
        if (count == 0) {
            throw new InvalidFunctionArgException(RB.getString(CFPage.class, "CFPage.func.Left"), 2, count,
                    RB.getString(CFPage.class, "CFPage.NonZeroInteger"));
        } else if (count > Integer.MAX_VALUE) {
            throw new IntegerOutOfBoundsException(RB.getString(CFPage.class, "CFPage.func.Left"), 2, count,
                    RB.getString(CFPage.class, "CFPage.op.LT"), Integer.MAX_VALUE);
        } else if (count <= Integer.MIN_VALUE) {
            // Integer.MIN_VALUE is rejected here, before the negative branch, where Math.abs of it
            // would still be negative.
            throw new IntegerOutOfBoundsException(RB.getString(CFPage.class, "CFPage.func.Left"), 2, count,
                    RB.getString(CFPage.class, "CFPage.op.GT"), Integer.MIN_VALUE);
        } else if (count < 0) {
            int modCount = Math.abs(count);
            return str.substring(0, (len > (modCount)) ? (len - modCount) : len);
        } else {
            return str.substring(0, (count < len) ? count : len);
        }
    }

    /**
     * Returns the last count characters; a negative count drops that many from the start instead.
     * Right("abcdef", 2) is "ef", Right("abcdef", -2) is "cdef", and a negative count at least the
     * length returns the whole string. Zero throws.
     */
    public static String Right(String str, int count) {
        int len = str.length();
        if (count == 0) {
            throw new InvalidFunctionArgException("Right", 2, count,
                    RB.getString(CFPage.class, "CFPage.NonZeroInteger"));
        } else if (count > Integer.MAX_VALUE) {
            throw new IntegerOutOfBoundsException(RB.getString(CFPage.class, "CFPage.func.Right"), 2, count,
                    RB.getString(CFPage.class, "CFPage.op.LT"), Integer.MAX_VALUE);
        } else if (count <= Integer.MIN_VALUE) {
            throw new IntegerOutOfBoundsException(RB.getString(CFPage.class, "CFPage.func.Right"), 2, count,
                    RB.getString(CFPage.class, "CFPage.op.GT"), Integer.MIN_VALUE);
        } else if (count < 0) {
            int modCount = Math.abs(count);
            return str.substring((len > modCount) ? modCount : 0);
        } else {
            return str.substring((len > count) ? (len - count) : 0);
        }
    }

    /**
     * Returns up to count characters beginning at one-based start; a start past the end or a count
     * of 0 gives "", and a span running past the end is clipped. Example: Mid("abcdef", 5, 10)
     * gives "ef".
     */
    public static String Mid(String str, int start, int count) {
        int len = str.length();
        if (start <= 0) {
            throw new InvalidFunctionArgException("Mid", 2, start, RB.getString(CFPage.class, "CFPage.NonNegInteger"));
        }
        if (count < 0) {
            throw new InvalidFunctionArgException("Mid", 3, count, RB.getString(CFPage.class, "CFPage.NonNegInteger"));
        }
        --start; // "positive integer" is one based
        if (start < len && count > 0) {
            if ((start + count) > len) {
                return str.substring(start); // to the end of the string
            }
            return str.substring(start, start + count); // from start to start + count
        }
        return "";
    }

    /**
     * Raised by the cased pattern caches; e_regex holds the pattern text and e_rootcause the
     * compiler's message.
     */
    public static class MalformedRegularExpressionException extends ExpressionException {
        public String e_regex;

        public String e_rootcause;

        public MalformedRegularExpressionException(String message, String regex) {
            super();
            e_regex = regex;
            e_rootcause = message;
        }
    }

}
