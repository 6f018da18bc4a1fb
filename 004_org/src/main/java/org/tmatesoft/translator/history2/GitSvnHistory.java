/*
 * Keeps a local mirror of a Subversion history as a chain of Git commits, one per revision,
 * addressed by refs under refs/svn/history. fetchHistory asks the server for its head revision,
 * feeds the log between the last stored revision and the head to a LogEntryImporter, then copies
 * the imported commits in reverse onto the stored tip, recording a forward link from each commit
 * to its successor. walkHistory reads that chain either forward along those links from FIRST_REF
 * or backward along first parents from LAST_REF. The stored Subversion location is cached in a
 * field that setLocation, clearLocation and reset keep in step with LOCATION_REF.
 */
package org.tmatesoft.translator.history2;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.chook.GitRepositoryAccess;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.util.CancelledException;
import org.tmatesoft.translator.util.TranslatorException;

public class GitSvnHistory extends GitRefStorage {

    /**
     * Tip of the copied chain; writeCommitChain moves it and walkDescending starts from it.
     */
    public static final String LAST_REF = "refs/svn/history/last";

    /**
     * Set to the importer's first commit after each fetch; fetchHistory returns early when its
     * revision equals the server head.
     */
    public static final String LAST_KNOWN_REF = "refs/svn/history/last-known";

    /**
     * Start of the chain, written only when a chain is built with no previous tip; walkAscending
     * starts from it.
     */
    public static final String FIRST_REF = "refs/svn/history/first";

    public static final String LOCATION_REF = "refs/svn/history/location";

    /**
     * Link store mapping each chain commit to its successor, since Git parents only point
     * backwards.
     */
    private static final String ASCENDING_REF = "refs/svn/history/ascending";

    private final RepositoryConnector connectionFactory;

    /**
     * Cached location; while null, getLocation reads LOCATION_REF again on each call until the ref
     * exists.
     */
    private HistoryLocation location;

    public GitSvnHistory(RepositoryConnector connectionFactory, RepositoryKey key, GitRepositoryAccess access) {
        super(key, access);
        this.connectionFactory = connectionFactory;
    }

    /**
     * Revision recorded for the commit under LAST_REF; fetchHistory treats a negative value as an
     * empty history.
     */
    public long getLastRevision() throws TranslatorException {
        try {
            return readRevision(LAST_REF);
        } catch (IOException err) {
            throw TranslatorException.wrapCause(err);
        }
    }

    public long getFirstRevision() throws TranslatorException {
        try {
            return readRevision(FIRST_REF);
        } catch (IOException err) {
            throw TranslatorException.wrapCause(err);
        }
    }

    /**
     * Parses LOCATION_REF once and caches the result; returns null when the ref does not exist.
     */
    public HistoryLocation getLocation() throws TranslatorException {
        if (this.location == null) {
            try {
                ObjectId locationId = readRef(LOCATION_REF);
                if (locationId != null) {
                    this.location = HistoryObjects.readLocation(locationId, getRevWalk().getObjectReader());
                }
            } catch (IOException err) {
                throw TranslatorException.wrapCause(err);
            }
        }

        return this.location;
    }

    /**
     * Accepts a new location only if its repository root and UUID match the stored one; any other
     * difference is allowed and overwrites the stored value.
     */
    public void setLocation(HistoryLocation location) throws TranslatorException {
        try {
            ObjectId existingLocationId = readRef(LOCATION_REF);
            HistoryLocation existingLocation;
            if (existingLocationId != null) {
                existingLocation = HistoryObjects.readLocation(existingLocationId, getRevWalk().getObjectReader());
            } else {
                // Nothing stored yet: comparing the new location with itself lets the check below
                // pass.
                existingLocation = location;
            }

            if (!existingLocation.equals(location)) {
                if (!existingLocation.getRepositoryRoot().equals(location.getRepositoryRoot()) ||
                        !existingLocation.getRepositoryUuid().equals(location.getRepositoryUuid())) {
                    throw TranslatorException.of("Already existing Subversion location does not match the new one");
                }
            }

            // The ref is written before the cache is updated, so a failed write leaves the cached
            // location unchanged.
            updateRef(LOCATION_REF, null, HistoryObjects.writeLocation(location, getInserter()));
            this.location = location;
        } catch (IOException err) {
            throw TranslatorException.wrapCause(err);
        }
    }

    /**
     * The chain refs are dropped before the location ref, so none of them outlive the location
     * they belong to.
     */
    public void clearLocation() throws TranslatorException {
        try {
            clearHistoryRefs();
            updateRef(LOCATION_REF, null, null);
            this.location = null;
        } catch (IOException err) {
            throw TranslatorException.wrapCause(err);
        }
    }

    public void clearHistoryRefs() throws TranslatorException {
        try {
            updateRef(LAST_REF, null, null);
            updateRef(LAST_KNOWN_REF, null, null);
            updateRef(FIRST_REF, null, null);
            updateRef(ASCENDING_REF, null, null);
        } catch (IOException err) {
            throw TranslatorException.wrapCause(err);
        }
    }

    /**
     * Also forgets the cached location, so the next getLocation reads LOCATION_REF again.
     */
    @Override
    public void reset() {
        super.reset();
        this.location = null;
    }

    /**
     * Requires a stored location, since both the head query and the log use getLocation. Progress
     * comes in two phases: beginHistory/endHistory around the log import and
     * beginCommits/endCommits around the chain copy.
     */
    public void fetchHistory() throws TranslatorException {
        // Cancellation check before any network traffic.
        release();

        long headRevision = getRemoteHeadRevision();

        try {
            beginHistory(this);

            long lastKnownRevision = readRevision(LAST_KNOWN_REF);
            // Nothing new on the server since the last fetch: the history phase is closed and the
            // commit phase skipped entirely.
            if (lastKnownRevision == headRevision) {
                endHistory(this);
                return;
            }

            long lastRevision = getLastRevision();
            // No chain yet, so the log starts from revision 0. Example: with r10 stored and head
            // r15, the log is requested for the range between 15 and 10.
            if (lastRevision < 0) {
                lastRevision = 0;
            }

            LogEntryImporter importer = new LogEntryImporter(this, headRevision, lastRevision);
            reportLogEntries(headRevision, lastRevision, importer);
            endHistory(this);

            beginCommits(this);

            // Read before writeCommitChain moves LAST_REF, so it still names the old tip.
            ObjectId previousHead = readRef(LAST_REF);

            if (importer.getLastCommitId() != null) {
                RevCommit newHead = getRevWalk().parseCommit(importer.getLastCommitId());

                RevCommit oldHead = previousHead == null ? null : getRevWalk().parseCommit(previousHead);
                // The importer parents each commit on the one reported before it, so newHead is
                // the last reported entry. When its tree equals the old tip's, it is taken to
                // repeat the stored revision and the copy starts at its first parent; when the
                // trees differ nothing is appended, though LAST_KNOWN_REF is still updated below.
                boolean appending = oldHead == null || oldHead.getTree().equals(newHead.getTree());

                if (appending) {
                    // With no old tip the copy starts at newHead itself; with one, a newHead that
                    // has no parent leaves nothing to copy.
                    RevCommit lastCommit = oldHead == null ?
                            newHead : (newHead.getParentCount() > 0 ? newHead.getParent(0) : null);
                    if (lastCommit != null) {
                        writeCommitChain(previousHead, lastCommit, importer.getCommitCount());
                    }
                }
            }

            // The importer's first commit carries the head revision even when the head produced no
            // log entry, which is what lets the early return above detect an unchanged server.
            if (importer.getFirstCommitId() != null) {
                updateRef(LAST_KNOWN_REF, null, importer.getFirstCommitId());
            }

            endCommits(this);
        } catch (IOException err) {
            throw TranslatorException.wrapCause(err);
        }
    }

    // Re-creates the imported chain in reverse order on top of oldHead and links each commit to its successor.
    private void writeCommitChain(ObjectId oldHead, ObjectId firstNext, long commitCount) throws IOException, TranslatorException {
        // Walking first parents from firstNext yields the imported entries in the reverse of the
        // order they were reported; each is rewritten as a new commit whose parent is the
        // previously written one, starting on oldHead.
        RevCommit commit = getRevWalk().parseCommit(firstNext);
        ObjectId firstCommit = null;

        ObjectId lastCommit = oldHead;
        long currentCommit = 1;

        // One builder is reused: a parent is only set once a previous commit exists, and each
        // later setParentId replaces the earlier one.
        CommitBuilder commitBuilder = new CommitBuilder();

        while (commit != null) {
            // Cancellation check for each copied commit.
            release();

            commitBuilder.setAuthor(commit.getAuthorIdent());
            commitBuilder.setCommitter(commit.getCommitterIdent());
            commitBuilder.setMessage(commit.getFullMessage());
            commitBuilder.setTreeId(commit.getTree());

            if (lastCommit != null) {
                commitBuilder.setParentId(lastCommit);
            }

            ObjectId newCommit = getInserter().insert(commitBuilder);

            if (lastCommit != null) {
                // Forward link from parent to child; when oldHead is null the first commit has no
                // predecessor and is recorded as FIRST_REF instead.
                putLink(ASCENDING_REF, lastCommit, newCommit, true);
            } else {
                firstCommit = newCommit;
            }

            lastCommit = newCommit;

            if (commit.getParentCount() > 0) {
                commit = getRevWalk().parseCommit(commit.getParent(0));
            } else {
                commit = null;
            }

            // Progress counts from 1 against the importer's commit count.
            visitCommits(this, currentCommit, commitCount);

            currentCommit++;
        }

        if (firstCommit != null) {
            updateRef(FIRST_REF, null, firstCommit);
        }

        // The links are saved before LAST_REF moves, because walkAscending follows them up to
        // whatever commit LAST_REF names.
        if (lastCommit != oldHead) {
            saveLinks(ASCENDING_REF, true);
            updateRef(LAST_REF, oldHead, lastCommit);
        }
    }

    /**
     * Walks down from the newest commit with end 0 and a count of 1, so the result is the newest
     * stored commit at or below the revision, or null when there is none. Example: with commits
     * for r3, r7 and r12, asking for 10 returns the r7 commit.
     */
    public HistoryCommit getCommitAt(long revision) throws TranslatorException {
        final HistoryCommit[] commitRef = new HistoryCommit[1];
        walkHistory(revision, 0, 1, new CommitVisitor() {
            public void visit(HistoryCommit commit) {
                commitRef[0] = commit;
            }
        });

        return commitRef[0];
    }

    /**
     * Visits commits whose revision lies between the two bounds inclusive: start >= end walks
     * newest to oldest, otherwise oldest to newest. revisionCount caps the visits; a negative
     * count is only decremented further from zero, so it never stops the walk. Example: (20, 10,
     * 3) visits at most three commits from r20 down to r10.
     */
    public void walkHistory(long startRevision, long endRevision, long revisionCount, CommitVisitor visitor) throws TranslatorException {
        if (visitor == null) {
            return;
        }

        if (startRevision < 0 || endRevision < 0) {
            return;
        }

        if (startRevision >= endRevision) {
            walkDescending(startRevision, endRevision, revisionCount, visitor);
        } else {
            walkAscending(startRevision, endRevision, revisionCount, visitor);
        }
    }

    /**
     * Follows ASCENDING_REF links from FIRST_REF, skipping commits below startRevision, and stops
     * at the first revision above endRevision, at LAST_REF's commit, at a missing link, when the
     * count is used up, or when the visitor throws CancelledException, which ends the walk without
     * an error.
     */
    private void walkAscending(long startRevision, long endRevision, long revisionCount, CommitVisitor visitor) throws TranslatorException {
        try {
            Ref firstRef = getRepository().getRefDatabase().getRef(FIRST_REF);
            Ref lastRef = getRepository().getRefDatabase().getRef(LAST_REF);

            // Both ends must exist; a history with only one of them is treated as empty.
            if (firstRef == null || lastRef == null) {
                return;
            }

            RevCommit commit = getRevWalk().parseCommit(firstRef.getObjectId());
            while (commit != null && revisionCount != 0) {
                long revision = HistoryObjects.getRevision(commit);
                if (revision < startRevision || revision > endRevision) {
                    if (revision > endRevision) {
                        break;
                    }
                } else {
                    HistoryCommit commitToVisit = new HistoryCommit(commit, revision, HistoryObjects.readLogEntry(commit, getRevWalk().getObjectReader()));
                    try {
                        visitor.visit(commitToVisit);
                        revisionCount--;
                    } catch (CancelledException err) {
                        break;
                    }
                }

                // LAST_REF bounds the walk even if a link continues past it.
                if (revisionCount == 0 || commit.getId().equals(lastRef.getObjectId())) {
                    break;
                }

                ObjectId nextCommitId = getLink(ASCENDING_REF, commit.getId(), true);
                if (nextCommitId != null) {
                    commit = getRevWalk().parseCommit(nextCommitId);
                } else {
                    commit = null;
                }
            }

            // Reached on every normal exit from the loop, including cancellation, but skipped when
            // an exception leaves the try block.
            closeLinks(ASCENDING_REF);
        } catch (Throwable err) {
            // Any failure here, runtime errors included, passes through
            // TranslatorException.wrapCause.
            throw TranslatorException.wrapCause(err);
        }
    }

    /**
     * Same rules as walkAscending in the other direction: it starts at LAST_REF and follows first
     * parents, which in the copied chain lead to the previous revision, stopping below endRevision
     * or at FIRST_REF's commit. It uses no links, so there is nothing to close.
     */
    private void walkDescending(long startRevision, long endRevision, long revisionCount, CommitVisitor visitor) throws TranslatorException {
        try {
            Ref lastRef = getRepository().getRefDatabase().getRef(LAST_REF);
            Ref firstRef = getRepository().getRefDatabase().getRef(FIRST_REF);

            if (lastRef == null || firstRef == null) {
                return;
            }

            RevCommit commit = getRevWalk().parseCommit(lastRef.getObjectId());
            while (commit != null && revisionCount != 0) {
                long revision = HistoryObjects.getRevision(commit);
                if (revision > startRevision || revision < endRevision) {
                    if (revision < endRevision) {
                        break;
                    }
                } else {
                    HistoryCommit commitToVisit = new HistoryCommit(commit, revision, HistoryObjects.readLogEntry(commit, getRevWalk().getObjectReader()));
                    try {
                        visitor.visit(commitToVisit);
                        revisionCount--;
                    } catch (CancelledException err) {
                        break;
                    }
                }

                if (revisionCount == 0 || commit.getId().equals(firstRef.getObjectId())) {
                    break;
                }

                commit = commit.getParentCount() > 0 ? getRevWalk().parseCommit(commit.getParent(0).getId()) : null;
            }
        } catch (Throwable err) {
            throw TranslatorException.wrapCause(err);
        }
    }

    /**
     * LogCommand reads the log for the stored location between the two revisions and hands each
     * entry to the handler.
     */
    private void reportLogEntries(long headRevision, long startRevision, ISVNLogEntryHandler handler) throws TranslatorException {
        LogCommand logCommand = new LogCommand(getLocation(), handler, connectionFactory);
        logCommand.run(headRevision, startRevision);
    }

    /**
     * Opens a session only to read the latest revision; the finally block closes it even when the
     * query fails.
     */
    private long getRemoteHeadRevision() throws TranslatorException {
        SVNRepository repository = null;
        try {
            repository = connectionFactory.createConnection(getLocation().getUrl());
            return repository.getLatestRevision();
        } catch (SVNException err) {
            throw TranslatorException.wrapCause(err);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    /**
     * Log entry with no changed paths, empty author and message, dated now; the importer uses it
     * for its placeholder head commit.
     */
    static SVNLogEntry createLogEntry(long revision) {
        return new SVNLogEntry(new HashMap<String, SVNLogEntryPath>(), revision, "", new Date(), "");
    }
}
