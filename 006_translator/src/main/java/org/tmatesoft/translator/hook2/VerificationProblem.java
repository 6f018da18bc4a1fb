package org.tmatesoft.translator.hook2;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A problem RevisionVerifier found on one branch: between two translated revisions the Git
 * history does not hold what the revision mapping says; the conflicting revision is the one the
 * verify report names as missing in Git.
 */
public class VerificationProblem {

    /**
     * Null when no branch of the layout matched. correlatedBranch is always set, so code that
     * needs a branch should use it.
     */
    @Nullable
    private final BranchBinding branch;
    @NotNull
    private final BranchBinding correlatedBranch;
    private final long previousRevision;
    private final long nextRevision;
    private final long revision;
    @NotNull
    private final ProblemKind kind;

    /**
     * The three revisions are stored unchecked. Nothing enforces that previousRevision < revision
     * < nextRevision.
     */
    public VerificationProblem(@Nullable BranchBinding branch, @NotNull BranchBinding correlatedBranch,
                               long previousRevision, long nextRevision, long revision, @NotNull ProblemKind kind) {
        this.branch = branch;
        this.correlatedBranch = correlatedBranch;
        this.previousRevision = previousRevision;
        this.nextRevision = nextRevision;
        this.revision = revision;
        this.kind = kind;
    }

    /**
     * The branch of the location's layout, when found; null otherwise.
     */
    @Nullable
    public BranchBinding getBranch() {
        return branch;
    }

    @NotNull
    public BranchBinding getCorrelatedBranch() {
        return correlatedBranch;
    }

    public long getPreviousRevision() {
        return previousRevision;
    }

    public long getNextRevision() {
        return nextRevision;
    }

    /**
     * The Subversion revision whose commit is missing in Git.
     */
    public long getRevision() {
        return revision;
    }

    @NotNull
    public ProblemKind getKind() {
        return kind;
    }

    @Override
    public String toString() {
        // Uses correlatedBranch rather than branch, because branch may be null.
        return String.format("%s: revision %s (between %s and %s) of '%s'", kind, revision, previousRevision, nextRevision, correlatedBranch);
    }
}
