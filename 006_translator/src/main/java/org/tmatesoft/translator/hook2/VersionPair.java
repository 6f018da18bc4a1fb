package org.tmatesoft.translator.hook2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.Version;

/**
 * The versions of the program binaries installed into a repository before and after
 * {@link AbstractRepositoryConfigurator#checkVersion} installed or upgraded them. The old version
 * is null when no (valid) binaries were installed before.
 */
public class VersionPair {

    /**
     * Null means there was no earlier valid install. Comparing this value with newVersion tells a
     * first install apart from an upgrade.
     */
    @Nullable
    private final Version oldVersion;
    @NotNull
    private final Version newVersion;

    public VersionPair(@Nullable Version oldVersion, @NotNull Version newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    @Nullable
    public Version getOldVersion() {
        return oldVersion;
    }

    @NotNull
    public Version getNewVersion() {
        return newVersion;
    }
}
