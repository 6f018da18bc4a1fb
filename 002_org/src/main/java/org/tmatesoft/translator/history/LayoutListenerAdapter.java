/*
 * Implements the ProgressListener callbacks with empty bodies, so a subclass overrides only the
 * events it cares about. The callbacks cover fetcher sync and replay, the LayoutBuilder path
 * phases that report seqNo out of max, and the start, stop, range and commit-phase events.
 */
package org.tmatesoft.translator.history;

public class LayoutListenerAdapter implements ProgressListener {
    @Override
    public void onSyncStart(HistoryFetcher source) {}
    @Override
    public void onRevisionReplay(HistoryFetcher source, long commitRevision, long seqNo, long max) {};
    @Override
    public void onSyncSkipped(HistoryFetcher source) {}
    @Override
    public void onPathStart(LayoutBuilder store) {}
    @Override
    public void onPathChange(LayoutBuilder store, long seqNo, long max) {}
    @Override
    public void onPathEnd(LayoutBuilder store) {}
    @Override
    public void onStart() {}
    @Override
    public void onStop() {}
    @Override
    public void onFinish() {}
    @Override
    public void onRevisionEntry(BranchOrigin requestedPath) {}
    @Override
    public void onFlush() {}
    @Override
    public void onRevisionEntryEnd(BranchOrigin requestedPath) {}
    @Override
    public void onBeforeReplay(HistoryFetcher source) {}
    @Override
    public void onRevisionRange(HistoryFetcher source, long start, long end) {}
    @Override
    public void onSyncEnd(HistoryFetcher source) {}
    @Override
    public void onCommitsStart() {}
    @Override
    public void onRangeSelected(long start, long end) {}
    @Override
    public void onCommitsEnd() {}
}
