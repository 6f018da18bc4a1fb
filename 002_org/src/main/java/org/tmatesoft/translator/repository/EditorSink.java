package org.tmatesoft.translator.repository;

/** Receives revision ranges, repository events and skipped revisions. */
public interface EditorSink {

    /**
     * Shared instance that ignores ranges, events and skipped revisions.
     */
    EditorSink NONE = new NoOpSyncListener();

    /**
     * The same shared instance under the names other callers use.
     */
    EditorSink DEFAULT = NONE;

    EditorSink NOOP = NONE;

    void onRange(long numericLowerRevision, long numericUpperRevision);

    void onEntry(RepositoryEvent repositoryEvent);

    void onEvent(SkippedRevisionEvent skippedRevisionEvent);

}
