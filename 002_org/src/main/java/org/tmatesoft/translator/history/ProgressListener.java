/*
 * Callbacks reporting progress of history syncing, commit copying, revision entries and path
 * layout work; ForwardingSyncListener relays them, and CommitWriter fires the replay callback
 * through the fetcher.
 */
package org.tmatesoft.translator.history;

public interface ProgressListener {

    void onSyncStart(HistoryFetcher history);

    /**
     * CommitWriter passes the revision, its position counted from the top and the size of the
     * fetched range.
     */
    void onRevisionReplay(HistoryFetcher history, long revision, long total, long lastRevision);

    void onSyncSkipped(HistoryFetcher history);

    void onBeforeReplay(HistoryFetcher history);

    void onRevisionRange(HistoryFetcher history, long total, long lastRevision);

    void onSyncEnd(HistoryFetcher history);

    void onCommitsStart();

    void onRangeSelected(long i, long lastRevision);

    void onCommitsEnd();

    void onFinish();

    void onRevisionEntry(BranchOrigin origin);

    void onFlush();

    void onRevisionEntryEnd(BranchOrigin origin);

    void onPathStart(LayoutBuilder layout);

    void onPathChange(LayoutBuilder layout, long revision, long total);

    void onPathEnd(LayoutBuilder layout);

    void onStart();

    void onStop();

}
