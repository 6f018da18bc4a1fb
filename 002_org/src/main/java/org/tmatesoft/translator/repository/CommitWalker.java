package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.a.i;
import com.miratra.svngitkit.core.b.ab;
import com.miratra.svngitkit.core.internal.ai;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.translator.util.TranslationException;

public class CommitWalker {

    private final ai context;
    private SyncDirection syncDirection;
    private Date fromDate;
    private Date toDate;

    public CommitWalker(ai context) {
        this.context = context;
    }

    public SyncDirection getSyncDirection() {
        return syncDirection;
    }

    public void setSyncDirection(SyncDirection syncDirection) {
        this.syncDirection = syncDirection;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    /**
     * Both date limits must be set before this is called; with no mapping ref there is nothing to
     * walk.
     */
    public void processRange(CommitRangeCallback callback) {
        if (callback == null) {
            return;
        }

        RevWalk walk = new RevWalk(context.g());
        try {
            final ab mappingRefId = context.d(NoteMetadataStorage.MAPPING_REF);

            if (mappingRefId == null) {
                return;
            }

            walkCommits(walk, mappingRefId, callback);
        } catch (i e) {
            throw TranslationException.wrap(e);
        } catch (IOException e) {
            throw TranslationException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    private void walkCommits(RevWalk walk, ab startId, CommitRangeCallback callback) throws IOException {
        walk.setRetainBody(true);
        // Newest first, so commits after fromDate are skipped and the first one before toDate ends
        // the walk.
        walk.sort(RevSort.COMMIT_TIME_DESC);
        walk.markStart(walk.parseCommit(startId.b()));

        RevCommit start = null;
        RevCommit end = null;
        for (RevCommit current; (current = walk.next()) != null; ) {
            Date when = new Date(current.getCommitTime() * 1000L);

            // Keeps only commits at or before fromDate.
            boolean fromLimitIsSet = when.before(fromDate) || when.equals(fromDate);
            if (!fromLimitIsSet) {
                continue;
            }

            // A commit earlier than toDate stops the walk and becomes the lower bound of any open
            // segment.
            boolean toLimitIsSet = when.after(toDate) || when.equals(toDate);
            if (!toLimitIsSet) {
                end = current;
                break;
            }

            SyncDirection direction = detectDirection(current);

            // A segment runs from the first commit in the chosen direction to the next commit in
            // the other direction.
            if (direction == getSyncDirection() && start == null) {
                start = current;
            } else if (direction != getSyncDirection() && start != null) {
                processSegment(walk, current, start, callback);
                start = null;
            }
        }

        // If the walk ran out without reaching toDate, end stays null.
        if (start != null) {
            processSegment(walk, end, start, callback);
        }
    }

    private SyncDirection detectDirection(RevCommit current) {
        SyncDirection direction = NoteMetadataStorage.parseDirection(current.getFullMessage());
        // Messages with no direction marker count as Subversion-to-Git.
        if (direction == null) {
            direction = SyncDirection.SVN_TO_GIT;
        }

        return direction;
    }

    private void processSegment(RevWalk walk,
                                RevCommit end,
                                RevCommit start,
                                CommitRangeCallback callback) {
        LicenseNotesUpdater licenseWalker = new LicenseNotesUpdater(end, start, walk, context.j().b(), callback);
        licenseWalker.process();
    }


}
