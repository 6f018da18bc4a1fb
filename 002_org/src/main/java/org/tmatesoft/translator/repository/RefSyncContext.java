package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.internal.filter.RepositoryListener;

/**
 * Immutable parameters for a ref sync pass.
 */
public class RefSyncContext {

    private final RevisionNoteStore repository;
    private final RepositoryListener refs;
    private final boolean forceRefresh;
    private final int depth;

    public RefSyncContext(RevisionNoteStore repository,
                          RepositoryListener refs,
                          boolean forceRefresh,
                          int depth) {
        this.repository = repository;
        this.refs = refs;
        this.forceRefresh = forceRefresh;
        this.depth = depth;
    }

    public RevisionNoteStore getRepository() {
        return repository;
    }

    public RepositoryListener getRefs() {
        return refs;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public int getDepth() {
        return depth;
    }
}
