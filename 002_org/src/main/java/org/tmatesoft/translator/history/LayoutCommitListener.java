/*
 * Handles each replayed revision in order. It computes that revision's layout from the one before,
 * stores it as a note, caches it for later copy lookups, and writes the commit into the shared
 * lastCommit[0] slot that walkHistory returns. Progress is reported as the revision's distance
 * from startRevision out of revisionCount; for example, revision 101 with startRevision 100
 * reports position 1.
 */
package org.tmatesoft.translator.history;

class LayoutCommitListener implements RevisionHandler {
    private RepositoryLayout currentLayout;
    private final CommitInfo startCommit;
    private final HistoryFetcher source;
    private final LayoutCache cache;
    private final CommitInfo[] lastCommit;
    private final long startRevision;
    private final long revisionCount;
    private final LayoutBuilder store;

    LayoutCommitListener(LayoutBuilder store, CommitInfo startCommit, HistoryFetcher source, LayoutCache cache, CommitInfo[] lastCommit, long startRevision, long revisionCount) {
        this.store = store;
        this.startCommit = startCommit;
        this.source = source;
        this.cache = cache;
        this.lastCommit = lastCommit;
        this.startRevision = startRevision;
        this.revisionCount = revisionCount;
        // The first computed layout builds on the note stored for the start commit, which is
        // either the seed note of a first run or the note from the last completed run.
        this.currentLayout = store.getNotes(startCommit);
    }

    @Override
    public void handle(CommitInfo svnCommit) {
        // Interruption is checked before any work, so a stop leaves every revision already handled
        // fully stored and cached.
        store.checkInterrupted();
        // lastCommit[0] is read before it is overwritten, so a deleted location is stamped with
        // the revision of the commit before this one.
        RepositoryLayout nl = store.computeLayout(source, currentLayout, svnCommit, cache, lastCommit[0]);
        store.storeNotes(svnCommit, nl);
        currentLayout = nl;
        cache.put(svnCommit.getRevision(), nl);
        lastCommit[0] = svnCommit;
        long pos = svnCommit.getRevision() - startRevision;
        store.onPathChange(store, pos, revisionCount);
    }
}
