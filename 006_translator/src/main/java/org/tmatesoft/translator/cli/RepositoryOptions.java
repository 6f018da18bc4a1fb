package org.tmatesoft.translator.cli;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Parsed arguments that may name the repository a command works on.
 */
public interface RepositoryOptions {

    /**
     * The repository path given on the command line, or null when none was given.
     */
    @Nullable
    File getRepository();
}
