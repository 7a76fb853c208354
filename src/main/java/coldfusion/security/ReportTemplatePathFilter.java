package coldfusion.security;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Path allowlist filter for .cfr report template files.
 */
public class ReportTemplatePathFilter extends AbstractCfPathValidator {

    public static final String REPORT_TEMPLATE_PATHS = "reporttemplatepath";
    public static final String REPORT_TEMPLATE_EXTENSION = ".cfr";

    /**
     * Built lazily on first use and then reused; volatile so the double-checked load in
     * getOrLoadFilters publishes a fully built list to other threads.
     */
    private volatile List<Function<String, AbstractCfPathValidator.Status>> reportTemplateFilters;

    /**
     * Case-insensitive suffix test, so "REPORT.CFR" passes; a null path is never a report file.
     */
    public static boolean hasReportExtension(String path) {
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(REPORT_TEMPLATE_EXTENSION);
    }

    private static final ReportTemplatePathFilter DEFAULT = new ReportTemplatePathFilter();
    private static volatile ReportTemplatePathFilter testInstance = null;

    /**
     * A test instance, when set, takes precedence over the default singleton; reading the volatile
     * once keeps the null check and the return consistent.
     */
    public static ReportTemplatePathFilter getInstance() {
        ReportTemplatePathFilter instance = testInstance;
        return instance != null ? instance : DEFAULT;
    }

    /**
     * Replaces the singleton for test purposes. Pass null to restore the default.
     */
    public static void setTestInstance(final ReportTemplatePathFilter instance) {
        testInstance = instance;
    }

    /**
     * Validates that the resolved file is a .cfr file located within
     * the trusted template directory or on the reporttemplatepath allowlist.
     * Returns the canonical file.
     *
     * @param resolvedFile    the file to validate
     * @param trustedDir      the trusted template directory, may be null
     * @param logOnFailure    if true, logs a warning when denying
     * @return canonical File of the validated template
     * @throws SecurityException if the file is not in the trusted dir or on reporttemplatepath
     */
    public File validateAndResolve(final File resolvedFile, final File trustedDir, final boolean logOnFailure) {
        String canonicalPath;
        try {
            // Canonicalizing first resolves "..", "." and symbolic links, so the extension and
            // directory checks below see the real target rather than the path as written.
            canonicalPath = resolvedFile.getCanonicalPath();
        } catch (java.io.IOException e) {
            logWarn(logOnFailure, "Report template denied: path could not be canonicalized: " + resolvedFile);
            throw new SecurityException("Report template path could not be resolved.");
        }

        // The extension is checked on the canonical path, so a link named x.cfr pointing at a
        // non-.cfr file is rejected.
        if (!hasReportExtension(canonicalPath)) {
            logWarn(logOnFailure, "Report template denied: not a .cfr file: " + canonicalPath);
            throw new SecurityException("Report template must be a .cfr file.");
        }

        boolean withinTrustedDir = false;
        if (trustedDir != null) {
            try {
                final String canonicalTrustedDir = trustedDir.getCanonicalPath();
                // The trailing separator stops a sibling such as "/templates2/a.cfr" from matching
                // a trusted dir "/templates"; a file equal to the directory itself never matches.
                withinTrustedDir = canonicalPath.startsWith(canonicalTrustedDir + File.separator);
            } catch (java.io.IOException ignored) {
                // trustedDir not resolvable; skip this check
            }
        }

        // Either condition suffices: the allowlist is only consulted when the file is outside the
        // trusted directory, or when no usable trusted directory was given.
        if (!withinTrustedDir && !validateReportTemplatePath(canonicalPath, logOnFailure)) {
            logWarn(logOnFailure, "Report template denied: outside trusted directory and not allowlisted: " + canonicalPath);
            throw new SecurityException("Report template path is not permitted.");
        }
        // Callers receive the canonical file, so later opens use exactly the path that was
        // checked.
        return new File(canonicalPath);
    }

    public boolean validateReportTemplatePath(final String filePath, final boolean logOnFailure) {
        // Filters are loaded once per instance; later edits to the reporttemplatepath setting are
        // not seen by this instance.
        AbstractCfPathValidator.Status status = checkInput(filePath, getOrLoadFilters());
        onValidationComplete(status, filePath, REPORT_TEMPLATE_PATHS, logOnFailure);
        return status == AbstractCfPathValidator.Status.ALLOWED;
    }

    private List<Function<String, AbstractCfPathValidator.Status>> getOrLoadFilters() {
        List<Function<String, AbstractCfPathValidator.Status>> result = reportTemplateFilters;
        if (result == null) {
            synchronized (this) {
                result = reportTemplateFilters;
                if (result == null) {
                    // A ";" is appended to the loaded setting before it is parsed into filters.
                    final String filterInputs = loadPathFilter(REPORT_TEMPLATE_PATHS) + ";";
                    result = createFilters(filterInputs);
                    reportTemplateFilters = result;
                }
            }
        }
        return result;
    }

    /**
     * Overridden to fail fast, so callers cannot skip the canonicalization and extension checks
     * done in validateAndResolve.
     */
    @Override
    public boolean validatePath(final String filePath, final boolean logOnFailure) {
        // Not supported; use validateAndResolve() or validateReportTemplatePath().
        throw new UnsupportedOperationException(
            "ReportTemplatePathFilter: use validateAndResolve() instead of validatePath()");
    }
}
