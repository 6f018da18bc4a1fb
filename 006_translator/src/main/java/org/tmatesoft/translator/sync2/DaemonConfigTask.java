/*
 * Reconfigures the shared background daemon. configure can store or clear the server port in the
 * project configuration. run holds the pid lock while it asks the running daemon to shut down and,
 * if that call succeeds, checks whether the library installation at the daemon's configured path
 * for this context needs updating. Progress goes through a DaemonCallback: start before the check,
 * finish with the daemon's version, and cancel or fail when anything is thrown. The lock is
 * released on every path out of run.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.cli.ConflictOptions;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.cli.ShutdownReporter;
import org.tmatesoft.translator.cli.VersionChoice;
import org.tmatesoft.translator.config.OptionName;
import org.tmatesoft.translator.config.ProjectContext;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.Version;

public class DaemonConfigTask extends DaemonTask {
    /**
     * A negative level leaves the port alone, a positive level is stored as serverPort, and zero
     * removes the currently stored port, if any.
     */
    private final int level;

    public DaemonConfigTask(SyncContext context, int level) {
        super(context);
        this.level = level;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    @Override
    public void configure(HooksInstaller hooks) {
        super.configure(hooks);

        if (level >= 0) {
            ProjectContext context = ProjectContext.open(hooks.getDirectory(), hooks.getName());

            // A TranslatorException from reload, the update or save is ignored, so configure
            // returns normally and any partial change may be left unsaved.
            try {
                context.reload();
                String lastValue = context.getString(OptionName.serverPort);

                if (level > 0) {
                    context.setInt(OptionName.serverPort, level);
                } else if (lastValue != null) {
                    context.removeString(OptionName.serverPort, lastValue);
                }

                context.save();
            } catch (TranslatorException e) {
                // ignore
            }
        }
    }

    @Override
    public void run() throws TranslatorException {
        DaemonClient daemon = getDaemon();
        DaemonCallback callback = createCallback();

        // Taken before the shutdown call and released in the finally block, even when the shutdown
        // returns false or throws.
        ExclusiveLock lock = getPidLock();
        try {
            if (!daemon.shutdown(true, 30 * 1000, createLock())) {
                return;
            }

            callback.start();
            // Daemon options are loaded from the config source, and a new DefaultDaemonCallback
            // acts as the VersionChoice that is told about an update.
            syncRepository(getConfigSource().load(), createCallback());
            callback.finish(getDaemon().getInfo().getVersion());
        } catch (Throwable e) {
            handleFailure(e, callback);
        } finally {
            lock.release();
        }
    }

    private ConflictOptions createLock() {
        return new ShutdownReporter(getSession().getProcessName(), true, false, "background shared daemon process");
    }

    private DaemonCallback createCallback() {
        return new DefaultDaemonCallback(getSession().getProcessName());
    }

    /**
     * Returns true when the options list no path for this context's name. Returns false when that
     * path is a different file from the context's, or when the session yields no expected library.
     * Otherwise the result is whether updateIfStale replaced the installation.
     */
    private boolean syncRepository(@NotNull final DaemonOptions config, @NotNull VersionChoice choice) {
        File file = config.getPathFor(getContext().getName());

        if (file == null) {
            return true;
        }

        File target = getContext().getFile();
        String actualPath = file.getAbsolutePath();
        if (!target.getAbsolutePath().equals(actualPath)) {
            return false;
        }

        LibraryInstallation expectedLibrary = LibraryInstallation.fromSession(getSession().getDaemonConfig());

        if (expectedLibrary == null) {
            // With no expected library, the session classpath may be saved with forward slashes,
            // so "lib\a.jar" becomes "lib/a.jar".
            if (shouldPersist()) {
                ProjectContext context = ProjectContext.open(getContext().getDirectory(), getContext().getName());
                context.reload();

                String classpath = getSession().getDaemonConfig().getClasspathInfo().getClasspath();
                    context.setString(OptionName.daemonClasspath, classpath.replace(File.separatorChar, '/'));
                context.save();
            }

            return false;
        }

        LibraryInstallation actualLibrary = LibraryInstallation.fromFile(file);
        boolean exists = actualLibrary != null;

        Version expectedVersion = expectedLibrary.getPlatform();
        Version actualVersion = actualLibrary == null ? null : actualLibrary.getPlatform();

        boolean updated = expectedLibrary.updateIfStale(file);

        if (updated) {
            // When an older installed version is replaced, the choice receives both the old and
            // the new version; in every other update it receives only the expected version.
            if (actualVersion != null && actualVersion.compareTo(expectedVersion) < 0 && exists) {
                choice.choose(actualVersion, expectedVersion);
            } else {
                choice.choose(expectedVersion);
            }
        }

        return updated;
    }



    /**
     * A cancellation calls cancel and any other failure calls fail. Both then rethrow wrapped, so
     * a failed run always ends in a TranslatorException.
     */
    private void handleFailure(Throwable error, DaemonCallback callback) throws TranslatorException {
        if (error instanceof CancelledException) {
            callback.cancel();
            throw TranslatorException.wrap(error);
        }

        callback.fail();
        throw TranslatorException.wrap(error);
    }
}
