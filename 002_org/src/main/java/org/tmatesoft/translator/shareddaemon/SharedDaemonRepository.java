/*
 * Describes the on-disk layout of a shared daemon home: a directory holding config, a lock file,
 * and lib, log and tmp subdirectories. open checks that an existing home is usable, while create
 * builds a missing one. Neither method creates lib, log or tmp, whose paths are only computed
 * here.
 */
package org.tmatesoft.translator.shareddaemon;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;

import lombok.SneakyThrows;

import org.tmatesoft.translator.util.ContextException;
import org.tmatesoft.translator.util.TranslatorException;

public class SharedDaemonRepository {

    public static SharedDaemonRepository open(File directory) throws TranslatorException {
        // Both the directory and a regular config file must exist; a config that exists but cannot
        // be read gets its own message rather than the generic one.
        final boolean repositoryExists = directory.isDirectory();
        File configFile = new SharedDaemonRepository(directory).getConfigFile();
        final boolean configExists = configFile.isFile();
        if (repositoryExists && configExists) {
            if (!configFile.canRead()) {
                throw ContextException.create("Configuration file '%s' is present, but not readable.", configFile);
            }
            return new SharedDaemonRepository(directory);
        }
        throw ContextException.create("'%s' is not a configured scheduler directory.", directory);
    }

    private File directory;

    public SharedDaemonRepository(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    public File getLogDirectory() {
        return new File(getDirectory(), "log");
    }

    public File getTmpDirectory() {
        return new File(getDirectory(), "tmp");
    }

    public File getLockFile() {
        return new File(getDirectory(), "shared-daemon.lock");
    }

    public File getConfigFile() {
        return new File(getDirectory(), "config");
    }

    public File getLibDirectory() {
        return new File(getDirectory(), "lib");
    }

    @SneakyThrows
    public void create() {
        // The checks run in order, directory then config, so a file at the home path fails before
        // any config is looked at.
        if (getDirectory().exists() && !getDirectory().isDirectory()) {
            throw ContextException.create("'%s' is a file, expected to be a directory.", getDirectory());
        } else if (!getDirectory().exists()) {
            try {
                FileUtil.ensureDirectory(getDirectory());
            } catch (GitKitException2 e) {
                throw TranslatorException.wrap(e);
            }
        }
        if (getConfigFile().exists() && !getConfigFile().isFile()) {
            throw ContextException.create("'%s' is a directory, expected to be a file.", getConfigFile());
        } else if (!getConfigFile().exists()) {
            // The config file does not exist here, so DaemonConfig treats the path as the file
            // itself, and ensureInitialized writes its defaults.
            DaemonConfig config = new DaemonConfig(getConfigFile());
            config.ensureInitialized();
        }
    }
}
