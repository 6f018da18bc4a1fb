/*
 * Receives Subversion log entries one at a time and writes each as a Git commit parented on the
 * commit written for the previous entry, so the result is one chain whose tip is the last entry
 * reported. It also keeps the first commit it wrote and counts the entries;
 * GitSvnHistory.fetchHistory reads these after the log ends to copy the chain and update its refs.
 */
package org.tmatesoft.translator.history2;

import java.io.IOException;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;

class LogEntryImporter implements ISVNLogEntryHandler {

    final GitSvnHistory history;

    private final long headRevision;

    private final long lastRevision;

    private ObjectId firstCommitId;

    private ObjectId lastCommitId;

    private long commitCount;

    public LogEntryImporter(GitSvnHistory history, long headRevision, long lastRevision) {
        this.history = history;
        this.headRevision = headRevision;
        this.lastRevision = lastRevision;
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

    public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
        try {
            // Cancellation is turned into SVNCancelException so the running log request stops.
            history.release();
        } catch (CancelledException err) {
            throw new SVNCancelException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, err));
        }

        // Example: head 15, last stored 10, entry r13 reports position 3 of 5.
        history.visitRange(history, logEntry.getRevision(), headRevision - logEntry.getRevision() + 1, headRevision - lastRevision);

        try {
            // Before the first entry is stored, an entry older than headRevision triggers a
            // separate parentless commit for headRevision built from an empty log entry; it
            // becomes firstCommitId but is not part of the chain.
            if (firstCommitId == null &&
                    logEntry.getRevision() < headRevision) {
                CommitBuilder firstCommitBuilder = HistoryObjects.createCommitBuilder(GitSvnHistory.createLogEntry(headRevision), history.getInserter());
                firstCommitId = history.getInserter().insert(firstCommitBuilder);
            }

            CommitBuilder commitBuilder = HistoryObjects.createCommitBuilder(logEntry, history.getInserter());
            if (lastCommitId != null) {
                commitBuilder.setParentId(lastCommitId);
            }

            lastCommitId = history.getInserter().insert(commitBuilder);

            commitCount++;

            // When the first entry is the head revision itself, its own commit serves as the first
            // commit.
            if (firstCommitId == null) {
                firstCommitId = lastCommitId;
            }

        } catch (IOException e) {
            // Both failure kinds leave as SVN I/O errors, the only checked exception
            // handleLogEntry may throw.
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR), e);
        } catch (TranslatorException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR), e);
        }
    }
}
