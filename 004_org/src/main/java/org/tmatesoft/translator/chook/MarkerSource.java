package org.tmatesoft.translator.chook;

import org.jetbrains.annotations.Nullable;

/**
 * The GitLab marker recorded for a repository: the token the GitLab integration wrote and its
 * revision (port). {@link org.tmatesoft.translator.config.RepositorySettings} reads both from the
 * repository's registration info file.
 */
public interface MarkerSource {

    /**
     * May return null; callers must check the result before using it.
     */
    @Nullable
    String getMarker();

    /**
     * -1 when none is recorded.
     */
    int getMarkerRevision();
}
