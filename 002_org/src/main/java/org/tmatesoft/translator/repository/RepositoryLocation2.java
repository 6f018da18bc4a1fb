package org.tmatesoft.translator.repository;

/** Provides a path and a revision. */
public interface RepositoryLocation2 {

    /**
     * NONE reports a null path and revision -1.
     */
    RepositoryLocation2 NONE = new NoOpRepositoryLocation();

    String getPath();
    int getRevision();
}
