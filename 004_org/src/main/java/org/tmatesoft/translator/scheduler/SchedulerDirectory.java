/*
 * Describes the layout of a scheduler root: config, lock, pid file, lib, log and tmp all sit under
 * it. It also creates or validates that layout. open() accepts only an existing directory with a
 * readable config file, while initialize() creates the root and a default config when they are
 * missing.
 */
package org.tmatesoft.translator.scheduler;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.FileUtil;

import java.io.File;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.AuthErrors;
import org.tmatesoft.translator.util.TranslatorException;

public class SchedulerDirectory {

    /**
     * The check order gives distinct errors. A missing root or config gives one error, and an
     * unreadable config gives another.
     */
    public static SchedulerDirectory open(@NotNull File root) throws TranslatorException {
        
        boolean d = root.isDirectory();
        // A throwaway instance is built only to reuse the config file name.
        File cfg = new SchedulerDirectory(root).getConfigFile();
        boolean f = cfg.isFile();

        if (d && f) {
            if (cfg.canRead()) {
                return new SchedulerDirectory(root);
            } else {
                throw AuthErrors.create("Configuration file '%s' is present, but not readable.", cfg);
            }
        } else {
            throw AuthErrors.create("'%s' is not a configured scheduler directory.", root);
        }
    }
    
    
    private File root;

    public SchedulerDirectory(@NotNull File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    public File getLogDirectory() {
        return new File(getRoot(), "log");
    }

    public File getTempDirectory() {
        return new File(getRoot(), "tmp");
    }

    public File getLockFile() {
        return new File(getRoot(), "shared-daemon.lock");
    }

    public File getConfigFile() {
        return new File(getRoot(), "config");
    }

    public File getLibDirectory() {
        return new File(getRoot(), "lib");
    }

    /**
     * The pid file of the shared daemon serving this directory (DaemonConfig creates it with the
     * directory's defaults).
     */
    public File getPidFile() {
        return new File(getRoot(), "shared-daemon.pid");
    }

    /**
     * Returns true only when this call created the config file, and DaemonCommand uses that result
     * as the forced flag.
     */
    @SneakyThrows
    public boolean initialize() {
        // Rejects a root that is an existing regular file before trying to create anything.
        if (getRoot().exists() && !getRoot().isDirectory()) {
            throw AuthErrors.create("'%s' is a file, expected to be a directory.", getRoot());
        }
        if (!getRoot().exists()) {
            try {
                FileUtil.ensureDirectoryExists(getRoot());
            } catch (Exception e) {
                throw TranslatorException.wrapCause(e);
            }
        }

        if (getConfigFile().exists() && !getConfigFile().isFile()) {
            throw AuthErrors.create("'%s' is a directory, expected to be a file.", getConfigFile());
        }
        if (!getConfigFile().exists()) {
            // load() writes the defaults, and setDefaults also creates the lib directory.
            DaemonConfig cfg = new DaemonConfig(getConfigFile());
            cfg.load();
            return true;
        }

        // An existing config is left untouched.
        return false;
    }
    
}
