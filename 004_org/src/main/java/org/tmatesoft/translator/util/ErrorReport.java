/*
 * Holds one error or warning report and stores it as a JGit config file with a single `[error]`
 * section. The factory methods set the description, the git/svn flags and the warning flag. `save`
 * writes the fields together with the running product's version and build. `load` reads them back,
 * falling back to defaults for absent or unparsable values. Dates are written and parsed with the
 * same FULL date-time format.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.errors.GitKitException;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.process.CliOutput;

/**
 * Error report that can be saved to and loaded from a config file.
 */
public class ErrorReport {
    /**
     * Every key lives in this section with no subsection.
     */
    private static final String ERROR_SECTION = "error";

    private static final String FILE_KEY = "file";
    private static final String DATE_KEY = "date";
    private static final String GIT_KEY = "git";
    private static final String SVN_KEY = "svn";
    private static final String DESCRIPTION_KEY = "description";
    private static final String WARNING_KEY = "warning";
    private static final String VERSION_KEY = "version";
    private static final String BUILD_KEY = "build";


    public static ErrorReport fromThrowable(@Nullable Throwable error, @NotNull File errorFile, boolean git, boolean svn) {
        // `error` may be null. `CliOutput` turns it into the description text.
        final String description = CliOutput.formatError(error);

        final ErrorReport errorReport = new ErrorReport();
        errorReport.setFile(errorFile);
        errorReport.setDescription(description);
        errorReport.setGitEnabled(git);
        errorReport.setSvnEnabled(svn);
        // The constructor has already set the date to now, so only the file, description and flags
        // need setting here.
        errorReport.setWarning(false);

        return errorReport;
    }

    /**
     * A message report has no file and is always marked as a warning.
     */
    public static ErrorReport fromMessage(@NotNull String description, boolean git, boolean svn) {
        final ErrorReport errorReport = new ErrorReport();
        errorReport.setDescription(description);
        errorReport.setGitEnabled(git);
        errorReport.setSvnEnabled(svn);
        errorReport.setWarning(true);

        return errorReport;
    }

    @Nullable
    public static ErrorReport load(@NotNull File file) {
        try {
            // A missing path or a directory gives null, not an exception.
            if (!file.isFile()) {
                return null;
            }

            final FileBasedConfig config = new FileBasedConfig(file, FS.DETECTED);
            try {
                config.load();
            } catch (IOException e) {
                // Load failures become a `TranslatorException`. The outer catch passes it on
                // unchanged through `rethrow`.
                throw TranslatorException.wrapCause(e);
            } catch (Exception e) {
                throw TranslatorException.wrapCause(e);
            }

            final ErrorReport errorReport = new ErrorReport();

            final String rawFile = config.getString(ERROR_SECTION, null, FILE_KEY);
            final String rawDate = config.getString(ERROR_SECTION, null, DATE_KEY);
            final String rawDescription = config.getString(ERROR_SECTION, null, DESCRIPTION_KEY);

            boolean enabledGit;
            try {
                // An unparsable boolean gets the same default as a missing key: true for git and
                // svn, false for warning.
                enabledGit = config.getBoolean(ERROR_SECTION, null, GIT_KEY, true);
            } catch (IllegalArgumentException error) {
                enabledGit = true;
            }
            boolean enabledSvn;
            try {
                enabledSvn = config.getBoolean(ERROR_SECTION, null, SVN_KEY, true);
            } catch (IllegalArgumentException error) {
                enabledSvn = true;
            }
            boolean warning;
            try {
                warning = config.getBoolean(ERROR_SECTION, null, WARNING_KEY, false);
            } catch (IllegalArgumentException error) {
                warning = false;
            }

            if (rawFile != null) {
                errorReport.setFile(new File(rawFile));
            }
            errorReport.setDescription(rawDescription);
            if (rawDate != null) {
                try {
                    // `getDateFormat` uses the default locale, so a date written under another
                    // locale may fail to parse. It is then ignored, and the constructor's current
                    // date remains.
                    errorReport.setDate(getDateFormat().parse(rawDate));
                } catch (Throwable e) {
                    //ignore invalid date saved in file
                }
            }
            errorReport.setGitEnabled(enabledGit);
            errorReport.setSvnEnabled(enabledSvn);
            errorReport.setWarning(warning);

            final String version = config.getString(ERROR_SECTION, null, VERSION_KEY);
            String build = config.getString(ERROR_SECTION, null, BUILD_KEY);
            // A missing build is replaced by the fixed value "9999999", so a version alone still
            // yields a `ProductInfo`. A missing version gives null whatever the build.
            if (build == null) {
                build = "9999999";
            }
            if (version == null) {
                errorReport.setVersionInfo(null);
            } else {
                errorReport.setVersionInfo(ProductInfo.create(version, build));
            }

            return errorReport;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private File file;
    private Date date;
    private String description;
    private boolean warning;
    private boolean gitEnabled;
    private boolean svnEnabled;
    @Nullable
    private ProductInfo versionInfo;

    /**
     * The defaults are: date now, git and svn enabled, not a warning. File, description and
     * `versionInfo` stay null until set.
     */
    public ErrorReport() {
        setDate(new Date());
        setGitEnabled(true);
        setSvnEnabled(true);
        setWarning(false);
    }

    public File getFile() {
        return file;
    }

    public Date getDate() {
        return date;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(@NotNull String description) {
        this.description = description;
    }

    public boolean isGitEnabled() {
        return gitEnabled;
    }

    public boolean isSvnEnabled() {
        return svnEnabled;
    }

    public void setGitEnabled(boolean gitEnabled) {
        this.gitEnabled = gitEnabled;
    }

    public void setSvnEnabled(boolean svnEnabled) {
        this.svnEnabled = svnEnabled;
    }

    @Nullable
    public ProductInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(@Nullable ProductInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public boolean save(File file) {
        try {
            // The parent directory is created first. If that fails, the error is logged and `save`
            // returns false without writing.
            FileUtil.createDirectory(file.getParentFile());
        } catch (GitKitException e) {
            Log2.getInstance().error(e);
            return false;
        }

        // The config is not loaded before saving, so the file ends up holding only the keys set
        // below.
        final FileBasedConfig config = new FileBasedConfig(file, FS.DETECTED);

        if (getFile() != null) {
            // Separators become '/' so the stored path reads back through `new File` on any
            // platform.
            config.setString(ERROR_SECTION, null, FILE_KEY, getFile().getAbsolutePath().replace(File.separatorChar, '/'));
        }
        if (getDate() != null) {
            config.setString(ERROR_SECTION, null, DATE_KEY, getDateFormat().format(getDate()));
        }
        if (getDescription() != null) {
            config.setString(ERROR_SECTION, null, DESCRIPTION_KEY, getDescription());
        }
        config.setBoolean(ERROR_SECTION, null, GIT_KEY, isGitEnabled());
        config.setBoolean(ERROR_SECTION, null, SVN_KEY, isSvnEnabled());
        // The warning key is written only when true. `load` reads its absence as false.
        if (isWarning()) {
            config.setBoolean(ERROR_SECTION, null, WARNING_KEY, true);
        }

        // Version and build always come from the running product, not from `versionInfo`.
        // Re-saving a loaded report therefore records the current product.
        config.setString(ERROR_SECTION, null, VERSION_KEY, ProductInfo.getCurrent().getVersion());
        config.setString(ERROR_SECTION, null, BUILD_KEY, ProductInfo.getCurrent().getBuild());

        try {
            config.save();
        } catch (IOException e) {
            Log2.getInstance().error(e);
            return false;
        }
        return true;
    }


    public String toString() {
        // The date and version are left out of this text.
        final StringBuilder builder = new StringBuilder();
        builder.append("ErrorReport[");
        if (file != null) {
            builder.append("file=").append(file).append(", ");
        }
        builder.append("description='").append(description).append('\'');
        builder.append(", warning=").append(warning);
        builder.append(", git enabled=").append(gitEnabled);
        builder.append(", svn enabled=").append(svnEnabled);
        builder.append(']');
        return builder.toString();
    }

    private static DateFormat getDateFormat() {
        // The same FULL/FULL default-locale format serves `save` and `load`.
        return SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as is. The
        // `RuntimeException` return type only lets callers write `throw rethrow(e)`.
        throw (T) thrown;
    }
}
