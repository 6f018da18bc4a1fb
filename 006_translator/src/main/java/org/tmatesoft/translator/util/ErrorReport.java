/*
 * Records one failure or warning (the affected repository file, when it happened, a description,
 * whether the Git and SVN sides were enabled, and a build version) and round-trips it through a
 * Git-style config file with a single "error" section. The fromException and fromMessage factories
 * fill a fresh instance on top of the constructor's defaults. save writes the fields as keys, and
 * load reads them back, using those same defaults for absent or malformed values. save always
 * writes the running build's version rather than the version field, so that field only matters on
 * a loaded report.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.error.GitKitException2;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.SneakyThrows;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.process.ReportMessages;

public class ErrorReport {

    /**
     * These section and key names are the on-disk format shared by save and load; renaming one
     * makes previously saved values load as defaults.
     */
    private static final String SECTION = "error";

    private static final String KEY_FILE = "file";
    private static final String KEY_DATE = "date";
    private static final String KEY_GIT = "git";
    private static final String KEY_SVN = "svn";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_WARNING = "warning";
    private static final String KEY_VERSION = "version";
    private static final String KEY_BUILD = "build";

    private File file;
    private Date date;
    private String description;
    private boolean warning;

    private boolean gitEnabled;
    private boolean svnEnabled;

    @Nullable
    private Version version;

    /**
     * Builds a non-warning report for the repository, dated at construction; the description comes
     * from ReportMessages for the throwable, which may be null.
     */
    public static ErrorReport fromException(@Nullable Throwable e, @NotNull File repository, boolean gitEnabled, boolean svnEnabled) {
        ErrorReport errorReport = new ErrorReport();

        errorReport.setFile(repository);

        errorReport.setDescription(ReportMessages.messagesOf(e));
        errorReport.setGitEnabled(gitEnabled);
        errorReport.setSvnEnabled(svnEnabled);
        errorReport.setWarning(false);

        return errorReport;
    }

    /**
     * Builds a warning with no file attached, so save writes no file key for it.
     */
    public static ErrorReport fromMessage(@NotNull String message, boolean gitEnabled, boolean svnEnabled) {
        ErrorReport errorReport = new ErrorReport();

        errorReport.setDescription(message);
        errorReport.setGitEnabled(gitEnabled);
        errorReport.setSvnEnabled(svnEnabled);
        errorReport.setWarning(true);
        return errorReport;
    }

    @Nullable
    @SneakyThrows
    public static ErrorReport load(@NotNull File file) {
        if (!file.isFile()) {
            return null;
        } else {
            FileBasedConfig config = new FileBasedConfig(file, FS.DETECTED);
            try {
                config.load();
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            } catch (Exception e) {
                throw TranslatorException.wrap(e);
            }

            ErrorReport errorReport = new ErrorReport();

            String s;

            s = config.getString(SECTION, null, KEY_FILE);
            String fileName = s;

            s = config.getString(SECTION, null, KEY_DATE);
            String date = s;

            s = config.getString(SECTION, null, KEY_DESCRIPTION);
            String description = s;

            // getBoolean throws IllegalArgumentException for a non-boolean value; each flag then
            // takes the same default it has when its key is absent: git and svn true, warning
            // false.
            boolean gitEnabled;
            try {
                gitEnabled = config.getBoolean(SECTION, null, KEY_GIT, true);
            } catch (IllegalArgumentException e) {
                gitEnabled = true;
            }
            boolean svnEnabled;
            try {
                svnEnabled = config.getBoolean(SECTION, null, KEY_SVN, true);
            } catch (IllegalArgumentException e) {
                svnEnabled = true;
            }
            boolean warning;
            try {
                warning = config.getBoolean(SECTION, null, KEY_WARNING, false);
            } catch (IllegalArgumentException e) {
                warning = false;
            }

            if (fileName != null) {
                errorReport.setFile(new File(fileName));
            }

            errorReport.setDescription(description);
            // Parsed with the same locale-dependent format save used; on any parse failure the
            // date is left as the constructor's current time, so the report then carries the load
            // time.
            if (date != null) {
                try {
                    errorReport.setDate(createDateFormat().parse(date));
                } catch (Throwable e) {
                }
            }
            errorReport.setGitEnabled(gitEnabled);
            errorReport.setSvnEnabled(svnEnabled);
            errorReport.setWarning(warning);

            String versionName = config.getString(SECTION, null, KEY_VERSION);
            String buildVersion = config.getString(SECTION, null, KEY_BUILD);
            // Without a version name the version stays null whatever build is stored.
            if (buildVersion == null) {
                // no build number stored
                buildVersion = "9999999";
            }
            if (versionName == null) {
                errorReport.setVersion(null);
            } else {
                errorReport.setVersion(Version.fromBuildInfo(versionName, buildVersion));
            }

            return errorReport;
        }
    }

    /**
     * Defaults the factories and load build on: dated now, both sides enabled, not a warning;
     * file, description and version start null.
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

    public void setGitEnabled(boolean pushEnabled) {
        this.gitEnabled = pushEnabled;
    }

    public void setSvnEnabled(boolean fetchEnabled) {
        this.svnEnabled = fetchEnabled;
    }

    @Nullable
    public Version getVersion() {
        return version;
    }

    public void setVersion(@Nullable Version version) {
        this.version = version;
    }

    /**
     * Writes the report into the file errorDir after creating its parent directory; returns false,
     * after logging, if that directory cannot be made or the save fails.
     */
    public boolean save(File errorDir) {
        try {
            com.miratra.svngitkit.core.internal.FileUtil.ensureDirectory(errorDir.getParentFile());
        } catch (GitKitException2 e) {
            Logger2.getInstance().logException(e);
            return false;
        }

        FileBasedConfig config = new FileBasedConfig(errorDir, FS.DETECTED);

        if (getFile() != null) {
            // Separators become '/' so the stored path has the same form on every platform.
            String fileName = (getFile().getAbsolutePath()).replace(File.separatorChar, '/');

            config.setString(SECTION, null, KEY_FILE, fileName);
        }
        if (getDate() != null) {
            config.setString(SECTION, null, KEY_DATE, createDateFormat().format(getDate()));
        }
        if (getDescription() != null) {
            config.setString(SECTION, null, KEY_DESCRIPTION, getDescription());
        }
        config.setBoolean(SECTION, null, KEY_GIT, isGitEnabled());
        config.setBoolean(SECTION, null, KEY_SVN, isSvnEnabled());
        // Only a true flag is written; load reads a missing key as false, so the round trip keeps
        // it.
        if (isWarning()) {
            config.setBoolean(SECTION, null, KEY_WARNING, true);
        }
        // Stamps the running build, not getVersion(), so re-saving a loaded report replaces its
        // stored version.
        config.setString(SECTION, null, KEY_VERSION, Version.getInstance().getBuildVersion());
        config.setString(SECTION, null, KEY_BUILD, Version.getInstance().getBuildNumber());
        try {
            config.save();
            return true;
        } catch (IOException e) {
            Logger2.getInstance().logException(e);
            return false;
        }
    }

    /**
     * Leaves out date and version; file appears only when set.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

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

    /**
     * A new formatter on each call, FULL date and time style in the default locale, so no
     * SimpleDateFormat instance is shared.
     */
    private static DateFormat createDateFormat() {
        return SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
    }

}
