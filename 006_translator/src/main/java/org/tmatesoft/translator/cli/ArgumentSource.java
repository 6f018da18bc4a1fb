package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Parsed arguments that name a repository; the program reads its logging settings from there.
 */
public interface ArgumentSource {

    /**
     * Null when help is requested and no path was given.
     */
    @Nullable
    File getRepositoryPath();

    /**
     * Same as getRepositoryPath, so it is null in the same cases.
     */
    @Nullable
    default File getFile() {
        return getRepositoryPath();
    }
}
