package org.tmatesoft.translator.repository;

/** Receives revision ranges, repository events and skipped revisions. */
public interface EditorSink {

    /**
     * Shared instance that ignores ranges, events and skipped revisions.
     */
    EditorSink NONE = new NoOpSyncListener();

    void onRange(long numericLowerRevision, long numericUpperRevision);

    void onEntry(RepositoryEvent repositoryEvent);

    void onEvent(SkippedRevisionEvent skippedRevisionEvent);

}
