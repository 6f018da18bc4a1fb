package org.tmatesoft.translator.chook;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * The root directory of a configured repository, as a registry entry records it
 * ({@link org.tmatesoft.translator.license.RepositoryConfig#getRepositoryFile}).
 */
public final class RepositoryRoot {

    private static final String PROGRAM_DIR = "subgit";
    private static final String RUN_DIR = ".run";
    private static final String INFO_NAME = "info";

    /**
     * The File is stored as given; it is not resolved or checked for existence.
     */
    @NotNull
    public static RepositoryRoot of(@NotNull File root) {
        return new RepositoryRoot(root);
    }

    @NotNull
    private final File root;

    private RepositoryRoot(@NotNull File root) {
        this.root = root;
    }

    @NotNull
    public File getRoot() {
        return root;
    }

    /**
     * The registration info file of the repository (config.RepositorySettings), kept at the same
     * place in a Subversion repository and in a Git mirror: while it exists the repository is
     * still configured.
     */
    @NotNull
    public File getControlFile() {
        // Example: a root of /repo gives /repo/subgit/.run/info.
        return new File(new File(new File(root, PROGRAM_DIR), RUN_DIR), INFO_NAME);
    }
}
