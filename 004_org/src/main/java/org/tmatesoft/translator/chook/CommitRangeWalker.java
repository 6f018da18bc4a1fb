package org.tmatesoft.translator.chook;

import java.io.IOException;
import java.util.Date;

import lombok.SneakyThrows;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.repository.NoteMetadataStorage;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Walks commits reachable from the NoteMetadataStorage.MAPPING_REF ref, newest first. Each
 * contiguous run whose direction equals getDirection() goes to one LicenseScanner. Direction,
 * start date and end date must be set before walkHistory, because both dates are dereferenced for
 * every commit.
 */
public class CommitRangeWalker {

    private final com.miratra.svngitkit.core.internal.GitSvnRepository repository;
    private SyncDirection direction;
    private Date startDate;
    private Date endDate;

    public CommitRangeWalker(com.miratra.svngitkit.core.internal.GitSvnRepository repository) {
        this.repository = repository;
    }

    public SyncDirection getDirection() {
        return direction;
    }

    public void setDirection(SyncDirection direction) {
        this.direction = direction;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @SneakyThrows
    public void walkHistory(@Nullable CommitVisitor visitor) {
        // A null visitor returns before any RevWalk is created.
        if (visitor == null) {
            return;
        }

        RevWalk walk = new RevWalk(repository.getRepository());
        try {
            com.miratra.svngitkit.core.fetch.CommitId reviewRef = repository.findCommitIdOrNull(NoteMetadataStorage.MAPPING_REF);
            // Without the ref there is no history to walk, so the visitor is never called.
            if (reviewRef == null) {
                return;
            }

            walkRange(walk, reviewRef, visitor);
        } catch (com.miratra.svngitkit.core.error.GitKitException2 e) {
            throw TranslatorException.wrapCause(e);
        } catch (IOException e) {
            throw TranslatorException.wrapCause(e);
        } finally {
            // Runs on every exit, including the early return above.
            walk.dispose();
        }
    }

    private void walkRange(RevWalk walk, com.miratra.svngitkit.core.fetch.CommitId reviews, CommitVisitor visitor) throws IOException {
        // The body must be kept because directionOf reads the full message.
        walk.setRetainBody(true);
        walk.sort(RevSort.COMMIT_TIME_DESC);

        RevCommit tip = walk.parseCommit(reviews.getObjectId());
        walk.markStart(tip);

        RevCommit commit, start = null;
        while ((commit = walk.next()) != null) {
            // Commit time is in seconds, e.g. 1700000000 becomes 1700000000000 ms.
            Date commitDate = new Date(commit.getCommitTime() * 1000L);

            // commits come newest first: skip those newer than the start date
            boolean afterStart = commitDate.after(startDate);
            if (afterStart) {
                continue;
            }

            // and stop at the first one older than the end date
            boolean beforeEnd = commitDate.before(endDate);
            if (beforeEnd) {
                break;
            }

            SyncDirection direction = directionOf(commit);
            /*
                looks for contiguous blocks of commits
                that have the configured direction.
             */
            if (direction == getDirection() && start == null) {
                /*
                    potential start, so we remember it
                    and look for the end
                 */
                start = commit;
            } else if (direction != getDirection() && start != null) {
                // The first commit with another direction becomes the lower bound, and start is
                // the upper bound.
                processSegment(walk, commit, start, visitor);

                start = null;
            }
        }
        // commit here is either null, when history ran out and the scanner reads every note in
        // start's tree, or the commit older than endDate that ended the loop.
        if (start != null) {
            processSegment(walk, commit, start, visitor);
        }
    }

    @NotNull
    private SyncDirection directionOf(RevCommit commit) {
        // A message with no recognised direction counts as SVN_TO_GIT.
        SyncDirection result = NoteMetadataStorage.parseDirection(commit.getFullMessage());
        if (result == null) {
            result = SyncDirection.SVN_TO_GIT;
        }
        return result;
    }

    private void processSegment(RevWalk walk, @Nullable RevCommit lower, @NotNull RevCommit upper, CommitVisitor visitor) throws IOException {
        new LicenseScanner(lower, upper, walk, repository.getLayout().getWorkingDirectory(), visitor).scan();
    }
}
