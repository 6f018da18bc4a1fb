/*
 * Starts the shared daemon for a home while holding the home lock. Any running daemon is shut down
 * first; if that reports false, the start ends quietly. Otherwise the config is loaded, and
 * library binaries are installed or upgraded when the config points at the home's lib directory.
 * The daemon is then launched and its pid printed. Any failure is reported as an interruption or a
 * failure and rethrown, and the lock is released in every case.
 */
package org.tmatesoft.translator.shareddaemon;

import java.io.File;

import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.command.ResultListener;
import org.tmatesoft.translator.command.ShutdownListener;
import org.tmatesoft.translator.client.DaemonClient;
import org.tmatesoft.translator.daemon.RepoDir;
import org.tmatesoft.translator.process.ConsolePrinter;
import org.tmatesoft.translator.process.LockHandle;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.FormattedException;
import org.tmatesoft.translator.util.TranslatorException;

public class StartSubcommand extends DaemonSubcommand {

    public StartSubcommand(SharedDaemonCommand command) {
        super(command);
    }

    @Override
    public boolean isBackground() {
        return true;
    }

    @Override
    public void execute() throws TranslatorException {
        DaemonClient daemon = createRunner();
        DaemonStartListener resultListener = createListener();
        // The lock is taken after the client and listener exist, and the finally block releases it
        // whether the start returns, ends early, or throws.
        LockHandle lock = acquireLock();
        try {
            // Waits up to 30000 ms for a running daemon to stop before a new one is started.
            if (!daemon.shutdown(true, 30000L, createStartTask())) {
                return;
            }
            resultListener.onStarting();
            DaemonConfig config = getConfig();
            RepoDir def = config.load();
            // Binary messages go through a fresh listener with its own announced flag.
            installOrUpgradeBinaries(def, createListener());
            resultListener.onStarted(daemon.startDaemon().getPid());
        } catch (Throwable e) {
            handleStartFailure(e, resultListener);
        } finally {
            lock.release();
        }
    }

    private ErrorListener createStartTask() {
        ConsolePrinter printer = getCommand().getPrinter();
        return new ShutdownListener(printer, true, false, "background shared daemon process");
    }

    private DaemonStartListener createListener() {
        ConsolePrinter printer = getCommand().getPrinter();
        return new ConsoleStartListener(printer);
    }

    private boolean installOrUpgradeBinaries(RepoDir def, ResultListener resultListener) {
        // Resolves the configured install location against the home; no location means there is
        // nothing to install, and this is reported as success.
        File destinationDir =  def.resolvePath(getHome().getDirectory());
        if (destinationDir == null) {
            return true;
        }

        File lib = getHome().getLibDirectory();

        String installationDirValue  = destinationDir.getAbsolutePath();
        // Installs only when the location is exactly the home's lib directory in absolute form;
        // any other location is left alone.
        if (!lib.getAbsolutePath().equals(installationDirValue)) {
            return false;
        }

        LibraryInstallation jarResources = LibraryInstallation.locate(getCommand().getEnvironment());
        boolean ok = jarResources != null;
        if (!ok) {
            return false;
        }
        // The copy already installed, if any, supplies the old version for the upgrade message.
        LibraryInstallation current = LibraryInstallation.locate(destinationDir);
        boolean installed = current != null;

        Version nextSettings = jarResources == null ? null : jarResources.getSettings();
        Version settings = current == null ? null : current.getSettings();
        ok = jarResources.tryUpdate(destinationDir);
        if (ok) {
            // an older installed version is reported as an upgrade
            if (settings != null && settings.isOlderThan(nextSettings) && installed) {
                resultListener.onBinariesUpgraded(settings, nextSettings);
            } else {
                // Covers a fresh install, and also an existing copy whose version is the same or
                // newer, which is then reported as installed.
                resultListener.onBinariesInstalled(nextSettings);
            }
        }
        return ok;
    }

    private void handleStartFailure(Throwable error, DaemonStartListener listener) throws TranslatorException {
        // A FormattedException is shown as an interruption and any other Throwable as a failure;
        // both are rethrown wrapped, so the caller still sees the error.
        if (error instanceof FormattedException) {
            listener.onInterrupted();
            throw TranslatorException.wrap(error);
        } else {
            listener.onFailed();
            throw TranslatorException.wrap(error);
        }
    }

}
