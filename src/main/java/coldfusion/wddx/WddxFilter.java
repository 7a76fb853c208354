package coldfusion.wddx;

import coldfusion.log.CFLogs;
import coldfusion.runtime.StructTypes;
import coldfusion.server.CFService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Filter for class names found in WDDX packets before deserialization.
 * The goal of this class is to support a configurable deserialization
 * filter that rejects dangerous/unsafe classes.
 * <p>
 * The filter is read from cfserialfilter.txt in the lib directory and
 * combined with a built-in list of allowed classes.
 * <p>
 * Supports filter patterns like the following:
 * <ul>
 * <li>pkg.Type
 * <li>pkg.*
 * <li>pkg.**
 * <li>pkg*
 * <li>!pkg.Type
 * <li>!pkg.*
 * <li>!pkg.**
 * <li>!pkg*
 * </ul>
 * Patterns are separated by ";". A pattern without wildcard matches the
 * exact name. "pkg.*" matches the types directly in that package, "pkg.**"
 * and "pkg*" match every name starting with the prefix. A leading "!"
 * rejects instead of allowing. The first pattern that matches decides; a
 * name that matches no pattern is rejected.
 * <p>
 * The filter also accepts the following limits:
 * <ul>
 * <li>maxarray: the maximum array size, default is 100.000
 * <li>maxdepth: the maximum depth, default is 64
 * <li>maxrefs: the maximum number of references, default is unlimited
 * <li>maxelements: the maximum number of elements, default is 200.000
 * <li>maxbytes: the maximum number of bytes of the stream, default is
 * unlimited
 * </ul>
 */
public class WddxFilter {

	/**
	 * Entries end with ";" so they can be appended directly after the file contents.
	 */
	private static final String defaultWhitelistedClasses = "java.util.Locale;" 
				+ "java.util.Collections$EmptySet;" + 
				"java.util.HashMap;" + 
				"coldfusion.server.ConfigMap;" + 
				"coldfusion.util.FastHashtable;" + 
				"coldfusion.saml.SpConfiguration;" + 
				"coldfusion.saml.IdpConfiguration;" + 
				"coldfusion.runtime.CaseSensitiveStruct;" + 
				"coldfusion.scheduling.mod.ScheduleTagData;" + 
				"coldfusion.runtime.ArgumentCollection;" + 
				"coldfusion.util.CaseInsensitiveMap;" + 
				"coldfusion.runtime.AttributeCollection;" + 
				"coldfusion.sql.QueryTable;" + 
				"coldfusion.archivedeploy.Archive;" + 
				"coldfusion.scheduling.ScheduleTagData;" +
				"coldfusion.osgi.to.ScheduleTagTO;";
	private static String pattern = "";

	private static List<Function<String, WddxFilter.Status>> filters = new ArrayList<>();

	public static final String CF_SERIAL_FILTER_FILE = "cfserialfilter.txt";
	public static final String INVALID_PACKAGE_EXCEPTION = "Due to security reasons, %s is blocked for deserialization. Add the class/package in the file cfusion/lib/cfserialfilter.txt to override the behavior and allow deserialization";

	public static final String LIB_DIRECTORY_EXCEPTION = "Exception while searching for 'lib' directory using CFService.getLibDir(). Trying using JVM argument 'coldfusion.libPath'...";

	private static String SERIAL_FILTER_INPUTS = "";

	private static final int ASCIIOFDOT = 46;
	private static final int ASCIIOFEQUAL = 61;

	private static long maxStreamBytes;
	private static long maxDepth;
	private static long maxReferences;
	private static long maxArrayLength;
	private static long maxTotalElements;

	private static boolean checkComponentType = true;

	private static final long DEFAULT_MAX_ARRAY_LENGTH = 100_000L;
	private static final long DEFAULT_MAX_DEPTH = 64L;
	private static final long DEFAULT_MAX_TOTAL_ELEMENTS = 200_000L;

	public static boolean invoke(String className, boolean logOnFailure) {
		ensureInitialized();
		Status s = checkInput(className);
		// A name the patterns leave UNDECIDED is treated the same as REJECTED, so it is refused
		// and, if asked, logged.
		if ((!(s.equals(Status.ALLOWED))) && logOnFailure) {
			CFLogs.WDDX_LOG.info(String.format(WddxFilter.INVALID_PACKAGE_EXCEPTION, className));
		}
		return (s.equals(Status.ALLOWED));
	}

	private static synchronized void ensureInitialized() {
		// The file text comes first, so its patterns are tried before the built-in list and a "!"
		// entry there can override a built-in allow.
		if (SERIAL_FILTER_INPUTS.equals(""))
			SERIAL_FILTER_INPUTS = loadWddxSerializationFilter() + defaultWhitelistedClasses;
		// Filters are built only once; an empty list after building, for example from a file of
		// only limits, causes a rebuild on each call.
		if (filters.isEmpty() && !SERIAL_FILTER_INPUTS.equals("")) {
			createFilter(SERIAL_FILTER_INPUTS, true);
		}
	}

	public static long getMaxArrayLength() {
		ensureInitialized();
		return maxArrayLength;
	}

	public static long getMaxDepth() {
		ensureInitialized();
		return maxDepth;
	}


	public static long getMaxTotalElements() {
		ensureInitialized();
		return maxTotalElements;
	}
	/**
	 * 
	 * @param pattern
	 * @return always true; an invalid pattern throws IllegalArgumentException.
	 */
	private static boolean createFilter(String pattern, boolean checkComponentType) {
		WddxFilter.pattern = pattern;
		WddxFilter.checkComponentType = checkComponentType;
		// Limits are reset to their defaults before parsing, so a limit missing from the pattern
		// keeps its default value.
		maxArrayLength = DEFAULT_MAX_ARRAY_LENGTH;
		maxDepth = DEFAULT_MAX_DEPTH;
		maxTotalElements = DEFAULT_MAX_TOTAL_ELEMENTS;
		maxReferences = Long.MAX_VALUE;
		maxStreamBytes = Long.MAX_VALUE;
		String[] patterns = pattern.split(";");
		filters = new ArrayList<>(patterns.length);
		for (int i = 0; i < patterns.length; i++) {
			String p = patterns[i];
			int len = p.length();
			if (len == 0)
				continue; // ignore empty patterns
			// Any entry with "=" is treated as a limit and never as a class pattern, so an unknown
			// key throws here.
			if (parseLimit(p)) {
				continue;
			}
			boolean negate = p.charAt(0) == '!';

			if (p.indexOf('/') >= 0)
				throw new IllegalArgumentException("invalid character \"/\" in: \"" + pattern + "\"");
			if (p.endsWith(".*")) {
				// For "!pkg.*" this keeps "pkg.", including the dot, so that the check in
				// matchesPackage can test the position of the last dot.
				String q = p.substring(negate ? 1 : 0, len - 1);
				// A length below 2 means the entry was only ".*" with no package name in front of
				// it.
				if (q.length() < 2)
					throw new IllegalArgumentException("package missing in: \"" + pattern + "\"");
				if (negate) {
					filters.add((String inputString) -> {
						return matchesPackage(inputString, q) ? Status.REJECTED : Status.UNDECIDED;
					});
				} else {
					filters.add((String inputString) -> {
						return matchesPackage(inputString, q) ? Status.ALLOWED : Status.UNDECIDED;
					});
				}
			} else if (p.endsWith(".**")) {
				// "pkg.**" keeps "pkg." here, so it matches every name below pkg but not a name
				// like "pkgx.Type".
				String q = p.substring(negate ? 1 : 0, len - 2);
				if (q.length() < 2)
					throw new IllegalArgumentException("package missing in: \"" + pattern + "\"");
				if (negate) {
					filters.add((String inputString) -> {
						return inputString.startsWith(q) ? Status.REJECTED : Status.UNDECIDED;
					});
				} else {
					filters.add((String inputString) -> {
						return inputString.startsWith(q) ? Status.ALLOWED : Status.UNDECIDED;
					});
				}
			} else if (p.endsWith("*")) {
				// "pkg*" keeps "pkg" here, and that prefix also matches sibling names like
				// "pkgx.Type". A bare "*" gives an empty prefix that matches every name.
				String q = p.substring(negate ? 1 : 0, len - 1);
				if (negate) {
					filters.add((String inputString) -> {
						return inputString.startsWith(q) ? Status.REJECTED : Status.UNDECIDED;
					});
				} else {
					filters.add((String inputString) -> {
						return inputString.startsWith(q) ? Status.ALLOWED : Status.UNDECIDED;
					});
				}
			} else { // no wildcard
				String q = p.substring(negate ? 1 : 0);
				if (q.isEmpty())
					throw new IllegalArgumentException("class or package missing in: \"" + pattern + "\"");
				if (negate) {
					filters.add((String inputString) -> {
						return inputString.equals(q) ? Status.REJECTED : Status.UNDECIDED;
					});
				} else {
					filters.add((String inputString) -> {
						return inputString.equals(q) ? Status.ALLOWED : Status.UNDECIDED;
					});
				}
			}
			
		}
		// Any invalid entry throws before this point, so the method never returns false.
		return true;
	}

	private static boolean matchesPackage(String inputString, String packageName) {
		if (inputString == null || packageName == null ) {
			return false;
		}// The inputString must lie directly in the package: its last period ends the packageName prefix
		// For "pkg.Type" with prefix "pkg.", the last dot sits at index 3 = length 4 - 1, so it
		// matches; "pkg.sub.Type" has its last dot at 7 and does not.
		return inputString.startsWith(packageName) && 
		(inputString.lastIndexOf(ASCIIOFDOT) == packageName.length() - 1);
	}

	public String toString() {
		return pattern;
	}

	private static boolean parseLimit(String p) {
		int i = p.indexOf(ASCIIOFEQUAL);
		if (i < 0)
			return false;
		// Values must be plain non-negative integers; a value that Long.parseLong cannot read
		// throws NumberFormatException.
		String v = p.substring(i + 1);
		if (p.startsWith("maxdepth="))
			maxDepth = parseValue(v);
		else if (p.startsWith("maxarray="))
			maxArrayLength = parseValue(v);
		else if (p.startsWith("maxrefs="))
			maxReferences = parseValue(v);
		else if (p.startsWith("maxelements="))
			maxTotalElements = parseValue(v);
		else if (p.startsWith("maxbytes="))
			maxStreamBytes = parseValue(v);
		else
			throw new IllegalArgumentException(
					"unknown limit: " + p.substring(0, i));
		return true;
	}

	private static long parseValue(String v) throws IllegalArgumentException {
		long l = Long.parseLong(v);
		if (l < 0)
			throw new IllegalArgumentException("negative limit: " + v);
		return l;
	}

	/**
	 * Result of checking a class name against the filter patterns.
	 */
	public static enum Status {
		/**
		 * Indicates that no pattern decided about the name.
		 */
		UNDECIDED,
		/**
		 * Indicates that the name is allowed.
		 */
		ALLOWED,
		/**
		 * Indicates that the name is rejected.
		 */
		REJECTED;
	}

	public static Status checkInput(String inputString) {
		// Filters run in pattern order and the first non-UNDECIDED answer wins; no match yields
		// UNDECIDED.
		Optional<Status> result = filters.stream()
				.map(filter -> filter.apply(inputString))
				.filter(status -> status != Status.UNDECIDED)
				.findFirst();
	
		return result.orElse(Status.UNDECIDED);
	}

	private static String loadWddxSerializationFilter() {
		String cfserialfiltername = null;
		try {
			cfserialfiltername = CFService.getLibPath() + File.separator + CF_SERIAL_FILTER_FILE;
		} catch (Throwable th) {
			CFLogs.SERVER_LOG.error(WddxFilter.LIB_DIRECTORY_EXCEPTION);

			// If the property is unset, the path starts with "null" and the file is simply not
			// found.
			cfserialfiltername = System.getProperty("coldfusion.libPath") + File.separator + CF_SERIAL_FILTER_FILE;
		}
		File wddxserialfilter = new File(cfserialfiltername);
		if (wddxserialfilter.exists() && !wddxserialfilter.isDirectory()) {
			try {
				byte[] bytes = Files.readAllBytes(wddxserialfilter.toPath());
				// Missing the trailing ";" would glue the last file entry to the first built-in
				// class name, making both unusable.
				SERIAL_FILTER_INPUTS = new String(bytes).trim();
				if (!(SERIAL_FILTER_INPUTS.endsWith(";")))
					SERIAL_FILTER_INPUTS += ";";
			} catch (IOException e) {
				CFLogs.SERVER_LOG.error(e);
				CFLogs.WDDX_LOG.error(e);
			}
		}
		// If the file is absent or unreadable, the field is unchanged and still empty, so only the
		// built-in list applies.
		return SERIAL_FILTER_INPUTS;
	}
	
	public static boolean validateAllowedClass(String attrType, boolean logOnFailure)
	throws DeserializerWorker.InvalidWddxPacketException 
	{
		// Ordered and case-sensitive struct type names pass without any pattern check, and so does
		// a null type.
		if (attrType != null && !(attrType.equalsIgnoreCase(StructTypes.ORDERED.getValue())) 
						&& !(attrType.equalsIgnoreCase(StructTypes.CASESENSITIVE.getValue())) 
						&& !(attrType.equalsIgnoreCase(StructTypes.ORDEREDCASESENSITIVE.getValue())) 
						&& !WddxFilter.invoke(attrType, logOnFailure))
		{
			return false;
		}
		return true;
	}
}
