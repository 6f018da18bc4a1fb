/*
 * Walks Git history back from HEAD to pick a date window, then replays the commits in that window
 * to a CommitHandler. walkHistory resolves HEAD. selectCommits scans commits newest-first and
 * compares their times with fromDate and toDate. replayCommits hands the chosen boundaries to a
 * LicenseScanner, whose visitor passes each commit's committer to the handler. Both dates must be
 * set before walking, since they are compared directly.
 */
package org.tmatesoft.translator.chook;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.internal.GitSvnRepository;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.logging.Log2;

public class CommitWalker {
    private final GitSvnRepository repository;
    /**
     * Passed unchanged as the repository key to every handler call.
     */
    final RepositoryKey owner;
    private Date fromDate;
    private Date toDate;

    public CommitWalker(GitSvnRepository repository, RepositoryKey owner) {
        this.repository = repository;
        this.owner = owner;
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

    @SneakyThrows
    public void walkHistory(@Nullable CommitHandler commitHandler) {
        // A null handler or a repository without HEAD makes the walk a no-op.
        if (commitHandler == null) {
            return;
        }
        RevWalk revWalk = new RevWalk(repository.getRepository());
        try {
            CommitId refHead = repository.findCommitIdOrNull(Ref2.head);
            if (refHead == null) {
                return;
            }
            selectCommits(revWalk, refHead, commitHandler);

        } catch (GitAccessException ex) {
            throw org.tmatesoft.translator.util.TranslatorException.wrapCause(ex);
        } catch (IOException ex) {
            throw org.tmatesoft.translator.util.TranslatorException.wrapCause(ex);
        } finally {
            // Disposing in finally releases the walk's resources whether the scan finished,
            // returned early or threw.
            revWalk.dispose();
        }
    }

    private void selectCommits(RevWalk revWalk, CommitId refHead, CommitHandler commitHandler)
            throws IOException, GitAccessException {
        // Bodies are not kept during the date scan, since only commit times are read there;
        // retention is switched back on before replay because the visitor reads the committer.
        revWalk.setRetainBody(false);
        revWalk.sort(RevSort.COMMIT_TIME_DESC);

        RevCommit head = revWalk.parseCommit(refHead.getObjectId());
        revWalk.markStart(head);

        RevCommit from = null;
        RevCommit candidate = null;
        RevCommit current = head;
        while (current != null) {
            // Git stores commit time in seconds, so it is scaled to milliseconds for Date.
            Date commitDate = new Date(current.getCommitTime() * 1000L);
            // Worked example with commit times 50, 40, 30, 20 (newest first), fromDate 40 and
            // toDate 25: 40 is the first time at or before fromDate and becomes candidate; 30
            // still counts; 20 is earlier than toDate, so it becomes from and the scan stops.
            boolean afterFromDate = commitDate.before(fromDate) || commitDate.equals(fromDate);
            boolean beforeToDate = commitDate.after(toDate) || commitDate.equals(toDate);
            // Only the newest qualifying commit is kept, as the upper end of the replay.
            if (afterFromDate && candidate == null) {
                // commit is within the given period (from the bottom)
                candidate = current;
            }
            // If the history runs out before any commit falls below toDate, from stays null and
            // the replay gets no lower bound.
            if (!beforeToDate) {
                // commit is actually before and out of the given period
                from = current;
                break;
            }
            current = revWalk.next();
        }
        // reset clears the start mark and flags so the same RevWalk can be handed to the scanner.
        revWalk.reset();
        revWalk.setRetainBody(true);
        // With no commit at or before fromDate, nothing is replayed.
        if (candidate != null) {
            replayCommits(revWalk, from, candidate, commitHandler);
        }
    }

    private void replayCommits(final RevWalk walk,
            @Nullable final RevCommit from, @NotNull final RevCommit to, final CommitHandler commitHandler)
            throws IOException, GitAccessException {
        new LicenseScanner(from, to, walk, repository.getLayout()
                .getWorkingDirectory(), new CommitVisitor() {
            @Override
            public void visit(@NotNull File directory, @NotNull Date date, @NotNull ObjectId objectId) {
                try {
                    // The body is parsed only long enough to read the committer ident and is then
                    // dropped to limit memory.
                    RevCommit currentCommit = walk.parseCommit(objectId);
                    walk.parseBody(currentCommit);
                    PersonIdent committer = currentCommit.getCommitterIdent();
                    currentCommit.disposeBody();
                    if (committer != null) {
                        // The committer, not the author, is passed, and the message is always
                        // null.
                        commitHandler.handleCommit(owner, objectId, committer, null);
                    }
                } catch (Throwable ex) {
                    // A failure on a single commit is logged and swallowed, so one unreadable
                    // commit does not stop the scan.
                    Log2.getInstance().logf("Failed to parse commit %s", objectId.name());
                }
            }
        }).scan();
    }
}
