/*
 * Walks Git history from the commits a RefIndex supplies and reports each commit whose committer
 * time falls in the since/until range to a CommitHandler, together with the scanner's
 * RepositoryKey. scan sets up an IdentRevWalk sorted newest first, with a DateRevFilter that
 * caches committer identities on in-range commits. With no direction set, commits are reported
 * straight from the walk. Otherwise they are first flagged and then reported in the order a
 * CommitRangeWalker visits them. setCommitSource must be called before scan, or scan does nothing;
 * since, until and direction are fields read during each scan, shared with the filter.
 */
package org.tmatesoft.translator.chook;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevSort;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook2.HookOptions;
import org.tmatesoft.translator.hook2.RepositoryLocator;
import org.tmatesoft.translator.hook2.TranslationLocation;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.push.RefIndex;
import org.tmatesoft.translator.util.Platform2;
import org.tmatesoft.translator.util.TranslatorException;

public class CommitScanner {
    private final com.miratra.svngitkit.core.internal.GitSvnRepository context;
    /**
     * Passed unchanged as the first argument of every handler callback.
     */
    final RepositoryKey handler;
    /**
     * Stays null until setCommitSource is called; scan returns early while it is null.
     */
    private RefIndex commitSource;

    private SyncDirection direction;
    private Date until;
    private Date since;

    /**
     * Manual driver: opens the first translation location of a local repository and prints each
     * commit found for the Git-to-Subversion direction since a fixed moment.
     */
    public static void main(String[] args) throws TranslatorException {
        Log2.configure("console", Level.FINEST);

        File ds = new File("/Users/someone/workspace/sandbox/git/git");
        Calendar c = Calendar.getInstance(Locale.US);
        c.set(Calendar.YEAR, 2017);
        c.set(Calendar.MONTH, Calendar.JULY);
        c.set(Calendar.DAY_OF_MONTH, 12);
        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 8);
        c.set(Calendar.SECOND, 28);
        Date since = c.getTime();

        c.set(Calendar.YEAR, 2018);
        c.set(Calendar.MONTH, Calendar.MAY);
        c.set(Calendar.DAY_OF_MONTH, 12);
        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 8);
        c.set(Calendar.SECOND, 34);

        new Date();

        // The first translation location of the repository: its Git repository and refs.
        final TranslationLocation location = RepositoryLocator.locateRepository(ds).createContext(Platform2.createDefault()).getChangeSets().get(0);
        final com.miratra.svngitkit.core.internal.GitSvnRepository repository = location.openSession(HookOptions.DEFAULT, null).getContext();
        final CommitScanner scanner = new CommitScanner(repository, location.getGitDir());
        scanner.setCommitSource(location.getRefIndex(repository, null));
        scanner.scanFrom(since, SyncDirection.GIT_TO_SVN,
                        (CommitHandler) (repositoryKey, id, ident, tags) -> System.out.println(repositoryKey + ": " + id.name() + " " + ident));
    }

    public CommitScanner(final com.miratra.svngitkit.core.internal.GitSvnRepository context, final RepositoryKey handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setCommitSource(final RefIndex source) {
        commitSource = source;
    }

    public void setUntil(final Date until) {
        this.until = until;
    }

    public void setSince(final Date since) {
        this.since = since;
    }

    @NotNull
    public SyncDirection getDirection() {
        // An unset direction reads as UNKNOWN, which makes scan report commits directly from the
        // walk.
        if (direction == null) {
            return SyncDirection.UNKNOWN;
        }
        return direction;
    }

    public void setDirection(final SyncDirection direction) {
        this.direction = direction;
    }


    /**
     * Both bounds are inclusive and a null bound is open: with since 10:00 and until 12:00, both
     * 10:00 and 12:00 are in range but 12:01 is not.
     */
    final boolean inRange(@NotNull Date when) {
        return isNotAfterUntil(when) && isNotBeforeSince(when);
    }


    private boolean isNotAfterUntil(@NotNull Date when) {
        if (until == null) {
            return true;
        }
        return when.before(until) || when.equals(until);
    }

    private boolean isNotBeforeSince(@NotNull Date when) {
        if (since == null) {
            return true;
        }
        return when.after(since) || when.equals(since);
    }

    /**
     * Scans the commits made since the given date in the given direction (setSince, setDirection,
     * scan).
     */
    public void scanFrom(@Nullable final Date since, @Nullable final SyncDirection direction, @Nullable final CommitHandler commitHandler) {
        // These overwrite the scanner's fields, so the new values also hold for later scan calls
        // and for the filter.
        setSince(since);
        setDirection(direction);
        scan(commitHandler);
    }

    @SneakyThrows
    public void scan(@Nullable final CommitHandler commitHandler) {
        if (commitSource == null || commitHandler == null) {
            return;
        }

        final IdentRevWalk walk = new IdentRevWalk(context.getRepository());
        try {
            // Raw bodies are dropped after parsing; the committer identity the later steps need is
            // cached on each IdentCommit instead.
            walk.setRetainBody(false);
            // The filter never excludes a commit; it only caches identities, so history beyond the
            // range still links through to parents.
            walk.setRevFilter(new DateRevFilter(this));
            // Newest-first order lets emitCommits and flagCommits stop at the first commit older
            // than since, because every commit after it is older still.
            walk.sort(RevSort.COMMIT_TIME_DESC, true);

            // Start points must be marked before the first call to next.
            markStarts(walk);

            if (getDirection() == SyncDirection.UNKNOWN) {
                emitCommits(walk, commitHandler);
            } else {
                final RevFlag scanFlag = walk.newFlag("scan");
                flagCommits(walk, scanFlag);
                emitFlagged(walk, scanFlag, commitHandler);
            }
        } catch(final IOException e) {
            throw TranslatorException.wrapCause(e);
        } finally {
            walk.dispose();
        }
    }

    private void markStarts(final IdentRevWalk walk) {
        // A commit that fails to load is logged and skipped, so one bad id does not abort the
        // scan.
        for (com.miratra.svngitkit.core.fetch.CommitId commitId : commitSource.getCommits()) {
            try {
                IdentCommit commit = (IdentCommit) walk.parseCommit(commitId.getObjectId());
                walk.parseBody(commit);
                final PersonIdent committerIdent = commit.getCommitterIdent();
                // Start commits get their identity cached whether or not they are before until,
                // because the filter only ever sets it.
                commit.setIdent(committerIdent);

                // A start without a committer identity is still walked; one older than since is
                // not a start at all.
                if (committerIdent == null || isNotBeforeSince(committerIdent.getWhen())) {
                    walk.markStart(commit);
                }
            } catch(final Throwable th) {
                Log2.getInstance().warn(th, "Failed to load commit %s", commitId);
            }
        }
    }

    private void emitCommits(final IdentRevWalk walk, final CommitHandler commitHandler) throws IOException {
        RevCommit rc = walk.next();
        while (rc != null) {
            IdentCommit commit = (IdentCommit) rc;
            final PersonIdent committerIdent = commit.getIdent();
            // No cached identity means the filter found the commit outside the range, so it is
            // skipped without ending the walk.
            if (committerIdent == null) {
                rc = walk.next();
                continue;
            }
            if (!isNotBeforeSince(committerIdent.getWhen())) {
                break;
            }
            // A copy of the id is passed rather than the walk's own commit object.
            commitHandler.handleCommit(handler, commit.copy(), committerIdent, null);
            rc = walk.next();
        }
    }

    private void flagCommits(final IdentRevWalk walk, final RevFlag scanFlag) throws IOException {
        RevCommit rc = walk.next();
        while (rc != null) {
            final IdentCommit commit = (IdentCommit) rc;
            final PersonIdent committerIdent = commit.getIdent();
            if (committerIdent == null) {
                rc = walk.next();
                continue;
            }
            if (!isNotBeforeSince(committerIdent.getWhen())) {
                break;
            }
            // Only flagged commits are reported later in emitFlagged.
            commit.add(scanFlag);
            rc = walk.next();
        }
    }

    private void emitFlagged(final IdentRevWalk walk, final RevFlag scanFlag, final CommitHandler commitHandler) {
        final CommitRangeWalker consumer = new CommitRangeWalker(context);
        // Flagged commits are reported in the order CommitRangeWalker visits them, limited to the span
        // from a year before since up to now.
        consumer.setDirection(direction);
        consumer.setStartDate(new Date());
        consumer.setEndDate(minusOneYear(since));
        consumer.walkHistory(new CommitVisitor() {
            @Override
            public void visit(@NotNull final File file, @NotNull final Date old, @NotNull final ObjectId id) {
                // lookupCommit returns the walk's own object, so the flags set by flagCommits are
                // visible; commits the walk never reached lack the flag.
                final RevCommit rc = walk.lookupCommit(id);
                if (rc == null || !rc.has(scanFlag) || !(rc instanceof IdentCommit)) {
                    return;
                }
                IdentCommit commit = (IdentCommit) rc;
                final PersonIdent committerIdent = commit.getIdent();
                if (committerIdent == null) {
                    return;
                }
                commitHandler.handleCommit(CommitScanner.this.handler, id, committerIdent, null);
            }
        });
    }

    /**
     * Calendar.add moves the year back by one and keeps month, day and time where the calendar
     * allows.
     */
    private Date minusOneYear(@NotNull final Date since) {
        final Calendar rollback = Calendar.getInstance(Locale.US);
        rollback.setTime(since);
        rollback.add(Calendar.YEAR, -1);
        return rollback.getTime();
    }
}
