package org.tmatesoft.translator.sync2;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The directory of a shared daemon: its configuration (the repositories it serves, the daemon
 * options), lock file, log, temporary and library directories (twin of 002
 * shareddaemon.SharedDaemonRepository and 004 scheduler.SchedulerDirectory).
 */
public class HooksInstaller {

    private static final String CONFIG_NAME = "config";

    /**
     * An existing shared daemon directory; fails when the directory or its configuration is missing.
     */
    @NotNull
    public static HooksInstaller forRoot(@NotNull File root) throws TranslatorException {
        final HooksInstaller home = new HooksInstaller(root);
        final File configFile = home.getConfigFile();
        // Both conditions must hold. A directory without a config file, or a config path that is
        // not a regular file, gives the "not a configured" error.
        if (root.isDirectory() && configFile.isFile()) {
            // Readability is checked only once the file is known to exist, so the message can say
            // it is present.
            if (!configFile.canRead()) {
                throw FormattedException.create("Configuration file '%s' is present, but not readable.", configFile);
            }
            return home;
        }
        throw FormattedException.create("'%s' is not a configured shared daemon directory.", root);
    }

    @NotNull
    private final File directory;
    @NotNull
    private final File configFile;

    /**
     * Takes the shared daemon directory or its configuration file (an existing file).
     */
    public HooksInstaller(@NotNull File directoryOrConfig) {
        // Making the path absolute keeps getParentFile from returning null for a bare file name
        // such as "config".
        final File file = directoryOrConfig.getAbsoluteFile();
        // Only an existing regular file counts as the configuration. A missing path is taken as
        // the directory, so "/srv/d" gives "/srv/d/config", while an existing "/srv/d/my.cfg"
        // gives directory "/srv/d".
        if (file.isFile()) {
            this.configFile = file;
            this.directory = file.getParentFile();
        } else {
            this.directory = file;
            this.configFile = new File(file, CONFIG_NAME);
        }
    }

    @NotNull
    public File getDirectory() {
        return directory;
    }

    /**
     * The path of the configuration file, as ProjectContext.open takes it.
     */
    @NotNull
    public String getName() {
        return getConfigFile().getAbsolutePath();
    }

    @NotNull
    public File getConfigFile() {
        return configFile;
    }

    /**
     * The configuration file.
     */
    @NotNull
    public File getFile() {
        return configFile;
    }

    /**
     * The shared daemon directory, as the install and uninstall reports name it.
     */
    @NotNull
    public File getPath() {
        return directory;
    }

    @NotNull
    public File getLocation() {
        return directory;
    }

    /**
     * Whether the shared daemon serves the repository.
     */
    public boolean isBoundTo(@NotNull File repository) throws TranslatorException {
        // Each call opens the configuration anew, so the answer reflects the file as it is now.
        return new LicenseStore(directory).contains(repository);
    }

    /**
     * Registers the repository with the shared daemon.
     */
    public void bindTo(@NotNull File repository) throws TranslatorException {
        new LicenseStore(directory).addRepository(repository);
    }

    @NotNull
    public File getLibDirectory() {
        return new File(directory, "lib");
    }

    @NotNull
    public File getLockFile() {
        return new File(directory, "shared-daemon.lock");
    }

    @NotNull
    public File getLogDirectory() {
        return new File(directory, "log");
    }

    @NotNull
    public File getTmpDirectory() {
        return new File(directory, "tmp");
    }

    /**
     * Creates the directory and a default configuration where they are missing; true when the
     * configuration was created now.
     */
    public boolean initialize() throws TranslatorException {
        // Checked first, so a plain file at the path fails with a clear message instead of in
        // ensureDirectory.
        if (directory.exists() && !directory.isDirectory()) {
            throw FormattedException.create("'%s' is a file, expected to be a directory.", directory);
        }
        if (!directory.exists()) {
            try {
                FileUtil.ensureDirectory(directory);
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        }
        final File configFile = getConfigFile();
        if (configFile.exists() && !configFile.isFile()) {
            throw FormattedException.create("'%s' is a directory, expected to be a file.", configFile);
        }
        // An existing configuration is left as it is and false is returned, whatever it holds.
        if (configFile.exists()) {
            return false;
        }
        new LicenseStore(directory).ensureInitialized();
        return true;
    }

    /**
     * The shared daemon directory at the path, whether or not it is one (the map command looks for
     * the repositories a directory serves).
     */
    @NotNull
    public static HooksInstaller forRepository(@NotNull File directory) {
        // Unlike forRoot, nothing is checked; the directory and its configuration may be missing.
        return new HooksInstaller(directory);
    }

    /**
     * The configuration file that lists the repositories.
     */
    @NotNull
    public File getLicensesFile() {
        return configFile;
    }
}
