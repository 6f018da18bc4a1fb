/*
 * Keeps the revision history of one ref: pairs of SVN revision and commit stored in the
 * CommitStore under a repository UUID and a ref name. Every query builds a RevisionRange and asks
 * the store through listRevisions; single-value queries use only the first result. An optional
 * limit caps the revisions that queries reach, and -1 means no cap.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.CommitStore;
import com.miratra.svngitkit.core.commit.RangeInclusion;
import com.miratra.svngitkit.core.commit.RemoteRef;
import com.miratra.svngitkit.core.commit.RevisionRange;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RevisionIndex implements RefHistory {

    /**
     * Passed to listRevisions by maxRevision and latestCommit; only the first result is used.
     */
    private static final RevisionRange LAST_REVISION_RANGE = new RevisionRange(-1, RangeInclusion.EXCLUDING, 0, RangeInclusion.INCLUDING, 1);
    /**
     * Used by minRevision, again reading only the first result.
     */
    private static final RevisionRange FIRST_REVISION_RANGE = new RevisionRange(0, RangeInclusion.INCLUDING, -1, RangeInclusion.EXCLUDING, 1);
    private static final RevisionRange FULL_RANGE = new RevisionRange(0, RangeInclusion.INCLUDING, -1, RangeInclusion.EXCLUDING, -1);
    private GitContext context;
    private String refName;
    private String uuid;
    /**
     * -1 means unlimited; setLimit can only set 0 or a positive value, never -1 again.
     */
    private long limit;

    public RevisionIndex(final GitContext aContext, final String aUUID, final String aRefName) {
        context = aContext;
        refName = aRefName;
        uuid = aUUID;
        limit = -1;
    }

    public void setLimit(final long aLimit) {
        if (aLimit <= 0) {
            // Zero and negative limits collapse to 0, which makes minRevision and maxRevision
            // return 0 without asking the store.
            limit = 0;
        } else {
            limit = aLimit;
        }
    }

    @Override
    public long maxRevision() {
        if (limit == 0) {
            return 0;
        }
        // The stored revision is capped by the limit: with limit 100 and a latest stored revision
        // of 120, the result is 100.
        return minOfLimit(limit, findFirst(LAST_REVISION_RANGE).getRevision());
    }

    @Override
    public long minRevision() {
        if (limit == 0) {
            return 0;
        }
        return minOfLimit(limit, findFirst(FIRST_REVISION_RANGE).getRevision());
    }

    @Override
    public CommitId latestCommit() {
        return findFirst(LAST_REVISION_RANGE).getCommit();
    }

    public CommitId commitAt(final long aRev) {
        // With no limit (-1), every revision is within bounds; otherwise revisions beyond the limit
        // return null.
        if (limit != -1 && limit < aRev) {
            return null;
        }
        return commitAtOrBefore(aRev);
    }

    @Override
    public CommitId commitAtOrBefore(final long aRev) {
        // The start bound is capped by the limit: with limit 50, asking for revision 80 builds a
        // range from 50 to 0, both included, and asks for one result.
        return findFirst(new RevisionRange(
                minOfLimit(limit, aRev),
                RangeInclusion.INCLUDING,
                0,
                RangeInclusion.INCLUDING,
                1
        )).getCommit();
    }

    @Override
    public CommitId lastCommitBetween(final long aStartRev, final long aEndRev) {
        // Here the limit caps the start bound, whereas firstCommitBetween and firstRevisionBetween
        // cap the end bound.
        return findFirst(new RevisionRange(
                minOfLimit(limit, aStartRev),
                RangeInclusion.INCLUDING,
                aEndRev,
                RangeInclusion.INCLUDING,
                1
        )).getCommit();
    }

    @Override
    public CommitId firstCommitBetween(final long aStartRev, final long aEndRev) {
        return findFirst(new RevisionRange(
                aStartRev,
                RangeInclusion.INCLUDING,
                minOfLimit(limit, aEndRev),
                RangeInclusion.INCLUDING,
                1
        )).getCommit();
    }

    @Override
    public long lastRevisionBetween(final long aStartRev, final long aEndRev) {
        return findFirst(new RevisionRange(
                minOfLimit(limit, aStartRev),
                RangeInclusion.INCLUDING,
                aEndRev,
                RangeInclusion.INCLUDING,
                1
        )).getRevision();
    }

    @Override
    public long firstRevisionBetween(final long aStartRev, final long aEndRev) {
        return findFirst(new RevisionRange(
                aStartRev,
                RangeInclusion.INCLUDING,
                minOfLimit(limit, aEndRev),
                RangeInclusion.INCLUDING,
                1
        )).getRevision();
    }

    @Override
    public boolean add(final CommitId aCommitId, final long aRev) {
        store().putRevision(uuid, refName, aRev, aCommitId);
        // Always reports success; the store call gives no result to check.
        return true;
    }

    @Override
    public long[] getRevisionNumbers() {
        // The limit is passed unchanged as the end bound, so -1 goes to the store when no limit is
        // set.
        final List remoteRefs = findAll(new RevisionRange(
                0,
                RangeInclusion.INCLUDING,
                limit,
                RangeInclusion.INCLUDING,
                -1
        ));
        final long[] result = new long[remoteRefs.size()];
        int i = 0;
        // Revision numbers come out in the order the store lists them.
        for (final Object remoteRef1 : remoteRefs) {
            final RemoteRef remoteRef = (RemoteRef) remoteRef1;
            result[i] = remoteRef.getRevision();
            i++;
        }
        return result;
    }

    @Override
    public List listCommits(final long aStartRev, final long aEndRev) {
        // A reversed range gives an empty list without asking the store.
        if (aEndRev < aStartRev) {
            return Collections.emptyList();
        }
        final List remoteRefs = findAll(new RevisionRange(
                aStartRev,
                RangeInclusion.INCLUDING,
                minOfLimit(limit, aEndRev),
                RangeInclusion.INCLUDING,
                -1
        ));
        final List commits = new LinkedList();
        for (final Object remoteRef1 : remoteRefs) {
            final RemoteRef remoteRef = (RemoteRef) remoteRef1;
            commits.add(remoteRef.getCommit());
        }
        return commits;
    }

    @Override
    public void clear() {
        store().deleteRevisions(uuid, refName);
    }

    @SuppressWarnings({"ReturnOfNull", "ReuseOfLocalVariable"})
    private RemoteRef findFirst(final RevisionRange aRevisionRange) {
        final List refs = store().listRevisions(uuid, refName, aRevisionRange);
        // A null or empty answer gives RemoteRef.EMPTY, so callers never receive a null ref.
        if (refs != null && refs.size() >= 1) {
            return (RemoteRef) refs.get(0);
        }
        return RemoteRef.EMPTY;
    }

    private List findAll(final RevisionRange aRevisionRange) {
        final List refs = store().listRevisions(uuid, refName, aRevisionRange);
        if (refs == null) {
            return Collections.emptyList();
        }
        return refs;
    }

    private long minOfLimit(final long aLimit, final long aValue) {
        // -1 marks no limit and leaves the value as it is; otherwise the smaller of the two wins,
        // so a limit of 0 turns any value into 0.
        if (aLimit == -1) {
            return aValue;
        }
        return Math.min(aLimit, aValue);
    }

    private CommitStore store() {
        // The context's object resolver serves as the CommitStore.
        return context.getObjectResolver();
    }

}
