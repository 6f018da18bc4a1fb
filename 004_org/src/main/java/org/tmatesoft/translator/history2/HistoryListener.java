package org.tmatesoft.translator.history2;

/**
 * Callbacks for the phases of a history fetch: the log range is reported first, then the commit
 * chain that is written.
 */
public interface HistoryListener {

    void begin();

    void end();

    void beginHistory(GitSvnHistory history);

    /**
     * Here index is the revision being imported, from is how many entries have been seen so far,
     * and to is the expected total.
     */
    void visitRange(GitSvnHistory history, long index, long from, long to);

    void endHistory(GitSvnHistory history);

    void beginCommits(GitSvnHistory history);

    /**
     * The commit counter starts at 1 and goes up to total.
     */
    void visitCommits(GitSvnHistory history, long commit, long total);

    void endCommits(GitSvnHistory history);

    void flushCommits();

    void finish();

    void reportProgress(long current, long total);

    void beginEntry(EntryCommand cmd);

    void endEntry(EntryCommand result);

    void beginMerge(MergeCommand cmd);

    void visitMerge(MergeCommand cmd, long mergeRevision, long totalRevisionsAvailable);

    void endMerge(MergeCommand result);

    void onCancel();

    void abortSync();

}
