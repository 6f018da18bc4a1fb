package org.tmatesoft.translator.sync2;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.OptionName;
import org.tmatesoft.translator.config.OptionValue;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.config.SyncSession;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The configuration of a shared daemon: the repositories it serves ([repositories] repository),
 * how often it polls them ([core] fetchInterval, seconds) and its daemon section (twin of 002
 * shareddaemon.DaemonConfig); the shared daemon seen as its configuration.
 */
public class LicenseStore extends HooksInstaller {

    private static final OptionName FETCH_INTERVAL = OptionName.create(OptionValue.GENERAL, "fetchInterval");
    private static final OptionName REPOSITORY = OptionName.create(OptionValue.of("repositories"), "repository");
    private static final long DEFAULT_FETCH_INTERVAL = 60;

    @NotNull
    private final ProjectContext config;

    /**
     * Takes the shared daemon directory or its configuration file.
     */
    public LicenseStore(@NotNull File directory) {
        // The superclass decides whether the path names the directory or the config file itself.
        super(directory);
        this.config = ProjectContext.openGitConfig(getConfigFile(), getDirectory());
    }

    /**
     * The options of the shared daemon process.
     */
    @NotNull
    public DaemonOptions load() throws TranslatorException {
        // Every read reloads first, so changes written by another process are seen.
        config.reload();
        final DaemonOptions options = DaemonOptions.parse(SyncSession.load(config));
        if (options == null) {
            throw FormattedException.create("Section %s is missing in '%s'.", OptionValue.DAEMON, config.getConfigFile());
        }
        return options;
    }

    /**
     * The repositories the shared daemon serves; relative entries are resolved against the
     * directory of the configuration.
     */
    @NotNull
    public List<File> getFiles() throws TranslatorException {
        config.reload();
        final List<File> result = new ArrayList<File>();
        for (String value : config.getStringList(REPOSITORY)) {
            final File file = new File(value);
            // For example, entry "repos/a.git" with base directory "/srv/d" resolves to
            // "/srv/d/repos/a.git".
            result.add(file.isAbsolute() ? file : new File(config.getBaseDir(), value).getAbsoluteFile());
        }
        return result;
    }

    /**
     * Stored in seconds, returned in milliseconds.
     */
    public long getPollInterval() throws TranslatorException {
        config.reload();
        // The default of 60 seconds gives 60000.
        return config.getLongOr(FETCH_INTERVAL, DEFAULT_FETCH_INTERVAL) * 1000;
    }

    /**
     * Adds a repository (absolute, '/' separated) unless it is listed already.
     */
    public void addRepository(@NotNull File directory) throws TranslatorException {
        // This runs before the reload, so a missing configuration is first written with its
        // defaults.
        ensureInitialized();
        config.reload();
        // Entries compare as absolute paths with '/' separators, so "C:\r\a" is stored as
        // "C:/r/a". getAbsolutePath does not resolve "..", so a path written with ".." counts as a
        // different entry.
        final String path = toPath(directory);
        if (config.getStringList(REPOSITORY).contains(path)) {
            // Returning here on a duplicate leaves the file unwritten.
            return;
        }
        config.appendString(REPOSITORY, path);
        config.save();
    }

    /**
     * True when the repository was listed.
     */
    public boolean removeRepository(@NotNull File directory) throws TranslatorException {
        ensureInitialized();
        config.reload();
        final String path = toPath(directory);
        if (!config.getStringList(REPOSITORY).contains(path)) {
            return false;
        }
        config.removeString(REPOSITORY, path);
        config.save();
        return true;
    }

    /**
     * Writes the default configuration when there is none: a poll every 60 seconds, the daemon
     * running from the lib directory and kept running when idle, its pid file in the directory.
     */
    public void ensureInitialized() throws TranslatorException {
        final File configFile = config.getConfigFile();
        try {
            // The parent directory is ensured even when the configuration already exists.
            FileUtil.ensureDirectory(configFile.getParentFile());
        } catch (GitKitException2 e) {
            throw TranslatorException.wrap(e);
        }
        if (configFile.exists()) {
            // An existing configuration is never given defaults, even if it lacks some options.
            return;
        }
        config.setLong(FETCH_INTERVAL, DEFAULT_FETCH_INTERVAL);
        final SyncSession daemon = new SyncSession(config);
        daemon.setClasspath("lib");
        daemon.applyDefaultJavaOptions();
        daemon.disableIdleTimeout();
        daemon.setPidFile("shared-daemon.pid");
        config.save();
    }

    @NotNull
    private static String toPath(@NotNull File directory) {
        return directory.getAbsolutePath().replace(File.separatorChar, '/');
    }

    /**
     * Whether the repository is listed (absolute, '/' separated).
     */
    public boolean contains(@NotNull File directory) throws TranslatorException {
        // Unlike add and remove, a missing configuration is not created; the answer is simply
        // false.
        if (!getConfigFile().isFile()) {
            return false;
        }
        config.reload();
        return config.getStringList(REPOSITORY).contains(toPath(directory));
    }

    @NotNull
    public List<File> getRepositories() throws TranslatorException {
        return getFiles();
    }
}
