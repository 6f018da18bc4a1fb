/*
 * Callback that RepositoryLock.acquire calls once its wait runs out: onRunningProcess while the
 * daemon pid file is still there, onLockTimeout when no exclusive lock was taken. Either may throw
 * to stop the operation.
 */
package org.tmatesoft.translator.chook;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.TranslatorException;

public interface LockTimeoutHandler {

    void onRunningProcess(@NotNull File location,
                          @NotNull DaemonInfo daemonInfo, @NotNull PidFile daemonInfoFile,
                          @NotNull Config2 platform)
            throws TranslatorException;

    void onLockTimeout(@NotNull File location, @NotNull Config2 platform) throws TranslatorException;
}
