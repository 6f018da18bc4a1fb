package org.tmatesoft.translator.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryKey;

/**
 * The link between a Git repository and the svn repository it is synchronized with is broken or
 * misconfigured; names the Git repository.
 */
public class LinkException extends TranslatorException {

    private static final long serialVersionUID = 1L;

    /**
     * Despite the name, this holds a RepositoryKey, not a File.
     */
    @NotNull
    private final RepositoryKey directory;

    /**
     * The message may be null, but the repository key is required.
     */
    public LinkException(@NotNull RepositoryKey directory, @Nullable String message, Object... params) {
        super(message, params);
        this.directory = directory;
    }

    @NotNull
    public RepositoryKey getDirectory() {
        return directory;
    }
}
