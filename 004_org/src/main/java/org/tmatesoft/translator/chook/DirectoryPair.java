/*
 * Immutable pair of a required source directory and a required target directory. The files are
 * stored as given, with no resolving and no check that they exist.
 */
package org.tmatesoft.translator.chook;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class DirectoryPair {

    @NotNull
    private final File sourceDir;

    @NotNull
    private final File targetDir;

    public DirectoryPair(@NotNull File sourceDir,
                         @NotNull File targetDir) {
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
    }

    @NotNull
    public File getTargetDir() {
        return targetDir;
    }

    @NotNull
    public File getSourceDir() {
        return sourceDir;
    }
}
