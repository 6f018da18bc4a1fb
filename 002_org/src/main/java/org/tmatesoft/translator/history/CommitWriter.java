/*
 * Turns each Subversion log entry it receives into a Git commit and chains them, so each new
 * commit takes the previously inserted one as parent. It runs HistoryFetcher.cleanup before every
 * entry, reports progress through the same fetcher and writes through its shared inserter.
 * fetchNewRevisions then reads the first id, the last id and the count to relink this chain onto
 * the stored history.
 */
package org.tmatesoft.translator.history;

import java.io.IOException;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.translator.util.FormattedException;

class CommitWriter implements ISVNLogEntryHandler {

    /**
     * Newest revision of this fetch; the progress positions and the placeholder commit are
     * measured from it.
     */
    private final long topRevision;
    private final long baseRevision;
    private ObjectId firstCommitId;
    private ObjectId lastCommitId;
    private long commitCount;

    final HistoryFetcher history;

    public CommitWriter(HistoryFetcher history, long topRevision, long baseRevision) {
        this.history = history;
        this.topRevision = topRevision;
        this.baseRevision = baseRevision;
    }

    public ObjectId getFirstCommitId() {
        return firstCommitId;
    }

    public ObjectId getLastCommitId() {
        return lastCommitId;
    }

    public long getCommitCount() {
        return commitCount;
    }

    @Override
    public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
        try {
            history.cleanup();
        } catch (FormattedException e) {
            throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, e));
        }
        // Position is counted from the top: with top 10 and base 4, revision 10 reports 1 of 6 and
        // revision 7 reports 4 of 6.
        history.onRevisionReplay(history, logEntry.getRevision(), (topRevision - logEntry.getRevision()) + 1, (topRevision - baseRevision));
        try {
            // If the first entry handled is below topRevision, an empty parentless commit for
            // topRevision is written and kept as the first id; it is not counted and does not
            // become a parent, because lastCommitId is still null.
            if (firstCommitId == null && logEntry.getRevision() < topRevision) {
                CommitBuilder skipped = CommitBlobs.writeCommit(HistoryFetcher.createEmptyLogEntry(topRevision), history.getInserter());
                firstCommitId = history.getInserter().insert(skipped);
            }
            CommitBuilder commit = CommitBlobs.writeCommit(logEntry, history.getInserter());
            if (lastCommitId != null) {
                commit.setParentId(lastCommitId);
            }
            lastCommitId = history.getInserter().insert(commit);
            commitCount++;
            if (firstCommitId == null) {
                firstCommitId = lastCommitId;
            }
        } catch (IOException e) {
            // IO failures from the inserter reach the log walk as SVNException with IO_ERROR.
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR), e);
        }
    }

}
