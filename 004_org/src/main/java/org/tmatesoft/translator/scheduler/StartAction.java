/*
 * Runs the 'start' subcommand. It first rewrites the HTTP port in the config if one was requested.
 * Then, under the scheduler lock, it asks the launcher whether to proceed, syncs the product
 * binaries into lib, launches the daemon, and reports progress through a DaemonStartLogger. Any
 * failure is reported as interrupted or failed, then rethrown as a TranslatorException, and the
 * lock is released in every case.
 */
package org.tmatesoft.translator.scheduler;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.applypatch.PathListener;
import org.tmatesoft.translator.cli.LibraryInstallation;
import org.tmatesoft.translator.command.ErrorListener;
import org.tmatesoft.translator.command.ShutdownListener;
import org.tmatesoft.translator.config.ConfigEntry;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.daemon.DaemonOptions;
import org.tmatesoft.translator.daemon.SharedDaemonLauncher;
import org.tmatesoft.translator.process.ExclusiveLock;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.Version;
import org.tmatesoft.translator.util.TranslatorException;

public class StartAction extends DaemonAction {
    
    /**
     * -1 leaves the config port alone, 0 removes it, and a positive value sets it.
     */
    private final int port;
    
    public StartAction(DaemonCommand command, int port) {
        super(command);
        this.port = port;
    }

    @Override
    public boolean isBackground() {
        return true;
    }

    /**
     * The port is written as soon as DaemonCommand assigns the directory, so run() later reads the
     * updated settings.
     */
    @Override
    public void setDirectory(SchedulerDirectory dir) {
        super.setDirectory(dir);
        if (port >= 0) {
            ConfigFile cfg = ConfigFile.open(dir.getConfigFile(), dir.getRoot());
            try {
                cfg.load();
                String key = cfg.getString(ConfigEntry.PORT);
                if (port > 0) {
                    cfg.set(ConfigEntry.PORT, port);
                } else if (key != null) {
                    // Removes the stored value only when one exists, since removal needs the
                    // current value.
                    cfg.removeValue(ConfigEntry.PORT, key);
                }
                cfg.save();
            } catch (TranslatorException ignore) {
            }
        }
    }
    
    @Override
    public void run() throws TranslatorException {
        SharedDaemonLauncher sharedDaemon = createSharedDaemon();
        DaemonStartListener listener = createListener();
        // This runs outside the try block, so a failed acquire throws without any failure event
        // being reported.
        ExclusiveLock lock = acquireLock();
        try {
            // 30000 ms is the limit passed to runWithin. Nothing below runs when runWithin returns
            // false.
            if (sharedDaemon.runWithin(true, 30000L, createStartProcess())) {
                listener.onStarting();
                DaemonOptions settings = getConfig().getDaemonSettings();
                // The result is ignored, so the launch goes ahead whether or not the binaries were
                // synced.
                syncBinaries(settings, createListener());
                // Builds a new launcher, which reads the config again after syncBinaries may have
                // changed it.
                long pid = createSharedDaemon().launch().getPid();
                listener.onStarted(pid);
            }
        } catch (Throwable throwable) {
            handleFailure(throwable, listener);
        } finally {
            lock.release();
        }
    }

    private ErrorListener createStartProcess() {
        return new ShutdownListener(getCommand().getOutput(), true, false, "background shared daemon process");
    }

    private DaemonStartListener createListener() {
        return new DaemonStartLogger(getCommand().getLog());
    }
    
    /**
     * Returns true when no binary location is configured. It returns false when that location is
     * not lib or when the session has no installation. Otherwise it returns the result of
     * updateIfStale.
     */
    private boolean syncBinaries(@NotNull DaemonOptions settings, @NotNull PathListener listener) {
        File binaryDir = settings.resolveLocation(getDirectory().getRoot());
        if (binaryDir == null) return true;

        File sharedDaemonDir = getDirectory().getLibDirectory();
        String sharedPath = sharedDaemonDir.getAbsolutePath();
        String binaryPath = binaryDir.getAbsolutePath();
        // The two absolute path strings must match exactly, so /srv/sched/lib and /srv/sched/lib/
        // count as different.
        if (!sharedPath.equals(binaryPath)) {
            return false;
        }

        LibraryInstallation coreBinaries = LibraryInstallation.fromSession(getCommand().getContext());
        if (coreBinaries == null) {
            // On the first start without session binaries, the running classpath is recorded, with
            // forward slashes, as the shared daemon path.
            if (isForced()) {
                ConfigFile cfg = ConfigFile.open(getDirectory().getConfigFile(), getDirectory().getRoot());
                cfg.load();
                cfg.set(ConfigEntry.SHARED_DAEMON_PATH, getCommand().getContext().getClasspathInfo().getClasspath().replace(File.separatorChar, '/'));
                cfg.save();
            }
            return false;
        } else {
            LibraryInstallation daemonBinaries = LibraryInstallation.fromFile(binaryDir);
            boolean hasDaemonBinaries = daemonBinaries != null;
            Version coreVersion = coreBinaries.getPlatform();
            Version daemonVersion = daemonBinaries == null ? null : daemonBinaries.getPlatform();
            boolean compatibleSharedDir = coreBinaries.updateIfStale(binaryDir);
            if (compatibleSharedDir) {
                // An upgrade is reported only when lib already held an older version; every other
                // case is reported as an install.
                if (daemonVersion != null && daemonVersion.compareVersions(coreVersion) < 0 && hasDaemonBinaries) {
                    listener.onPathRenamed(daemonVersion, coreVersion);
                } else {
                    listener.onPathAdded(coreVersion);
                }
            }
            return compatibleSharedDir;
        }
    }

    private void handleFailure(Throwable throwable, DaemonStartListener listener) throws TranslatorException {
        // CancelledException marks an interruption. Both branches rethrow the cause wrapped in a
        // TranslatorException.
        boolean interrupted = throwable instanceof CancelledException;
        if (interrupted) {
            listener.onInterrupted();
            throw TranslatorException.wrapCause(throwable);
        } else {
            listener.onFailed();
            throw TranslatorException.wrapCause(throwable);
        }
    }
    
}
