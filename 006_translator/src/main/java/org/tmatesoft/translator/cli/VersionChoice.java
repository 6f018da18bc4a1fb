package org.tmatesoft.translator.cli;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.Version;

/**
 * Told which program binaries a shared daemon directory got: an upgrade from an older version,
 * or a fresh installation (twin of 002 command.ResultListener's binaries callbacks).
 */
public interface VersionChoice {

    void choose(@NotNull Version installedVersion, @NotNull Version newVersion);

    /**
     * The overloads differ only in arity; this one-argument form means nothing was installed
     * before.
     */
    void choose(@NotNull Version newVersion);
}
