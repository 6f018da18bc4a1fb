/*
 * Receives lifecycle and progress callbacks for history import, commit copying, branch entries and
 * merges; DelegatingHistoryListener forwards each one unchanged to another implementation.
 */
package org.tmatesoft.translator.history2;

import org.tmatesoft.translator.history.BranchOrigin;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutBuilder;

public interface HistoryListener {

    void begin();

    void end();

    void beginHistory(HistoryFetcher history);

    /**
     * LogEntryImporter passes the entry's revision, its 1-based position counted from the head,
     * and the span headRevision - lastRevision.
     */
    void visitRange(HistoryFetcher history, long index, long from, long to);

    void endHistory(HistoryFetcher history);

    void beginCommits(HistoryFetcher history);

    void visitCommits(HistoryFetcher history, long commit, long total);

    void endCommits(HistoryFetcher history);

    void flushCommits();

    void finish();

    void reportProgress(long current, long total);

    void beginEntry(BranchOrigin cmd);

    void endEntry(BranchOrigin result);

    void beginMerge(LayoutBuilder cmd);

    void visitMerge(LayoutBuilder cmd, long mergeRevision, long totalRevisionsAvailable);

    void endMerge(LayoutBuilder result);

    void onCancel();

    void abortSync();

}
