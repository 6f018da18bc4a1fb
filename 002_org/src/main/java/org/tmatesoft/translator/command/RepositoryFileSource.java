package org.tmatesoft.translator.command;

import java.io.File;

/**
 * Parsed command arguments that name the repository the command works on.
 */
public interface RepositoryFileSource {

    /**
     * The repository path given on the command line; null when only help was asked for.
     */
    File getFile();
}
