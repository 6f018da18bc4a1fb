package org.tmatesoft.translator.auth;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Maps server paths to local files or to other paths; either call may return null.
 */
public interface PathResolver {

    /**
     * Resolves the given server path to a file.
     *
     * @param serverPath path on server
     * @return resolved file, or {@code null}
     */
    @Nullable
    File resolveFile(@Nullable String serverPath);

    /**
     * Maps the given server path to another path.
     *
     * @param serverPath path on server
     * @return mapped path, or {@code null}
     */
    @Nullable
    String mapPath(@Nullable String serverPath);
}
