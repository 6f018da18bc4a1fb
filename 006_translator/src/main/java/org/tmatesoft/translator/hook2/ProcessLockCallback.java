package org.tmatesoft.translator.hook2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Called when waiting for a repository lock ends without the lock: a daemon process still holds
 * the repository, or the lock could not be taken in time. An implementation may throw to abort
 * (twin of 004 chook.LockTimeoutHandler).
 */
public interface ProcessLockCallback {

    /**
     * info and pidFile describe the daemon that holds directory; throwing aborts the wait.
     */
    void onProcessRunning(@NotNull File directory, @NotNull DaemonInfo info, @NotNull PidFile pidFile,
                          @NotNull Config2 options) throws TranslatorException;

    /**
     * The lock was not taken in time; there is no daemon to describe.
     */
    void onLockTimeout(@NotNull File directory, @NotNull Config2 options) throws TranslatorException;
}
