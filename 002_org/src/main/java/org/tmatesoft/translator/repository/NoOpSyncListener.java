/*
 * Backs EditorSink.NONE, which DEFAULT and NOOP also name. Ranges, entries and skipped-revision
 * events are ignored.
 */
package org.tmatesoft.translator.repository;

final class NoOpSyncListener implements EditorSink {

    @Override
    public void onRange(long numericLowerRevision, long numericUpperRevision) {

    }

    @Override
    public void onEntry(RepositoryEvent repositoryEvent) {

    }

    @Override
    public void onEvent(SkippedRevisionEvent skippedRevisionEvent) {

    }
}
