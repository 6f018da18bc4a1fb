/*
 * Immutable holder that bundles a revision note store, a repository listener exposed as the ref
 * filter, a glue-fetch flag and a retry count, so they travel as one argument.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.RevisionNoteStore;
import com.miratra.svngitkit.core.internal.filter.RepositoryListener;

public class RefSyncContext {

    private final RevisionNoteStore noteStore;
    private final RepositoryListener refFilter;
    private final boolean useGlueFetch;
    /**
     * Stored as given with no range check, so zero or negative counts reach callers unchanged.
     */
    private final int retryAttempts;

    public RefSyncContext(RevisionNoteStore noteStore,
                          RepositoryListener refFilter,
                          boolean useGlueFetch,
                          int retryAttempts) {
        this.noteStore = noteStore;
        this.refFilter = refFilter;
        this.useGlueFetch = useGlueFetch;
        this.retryAttempts = retryAttempts;
    }

    public RevisionNoteStore getNoteStore() {
        return noteStore;
    }

    public RepositoryListener getRefFilter() {
        return refFilter;
    }

    public boolean isUseGlueFetch() {
        return useGlueFetch;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }
}
