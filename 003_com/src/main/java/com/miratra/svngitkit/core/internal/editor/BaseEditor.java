/*
 * Base for commit editors that, on opening a branch, work out two commits for it: a target read
 * from the branch's revision history at the session's latest revision, and a source found by
 * following copy records of the edit source up the branch path. setSource has to come before
 * either openTarget overload, because both read the stored CommitInfo2. Each open first clears the
 * previous commits and the child list. getRoot returns the target, getTarget returns the source,
 * and currentCommit prefers the source.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.internal.RefHistory;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.RangeInclusion;
import com.miratra.svngitkit.core.commit.RemoteRef;
import com.miratra.svngitkit.core.commit.RevisionRange;
import com.miratra.svngitkit.core.internal.PathChangeSet;
import com.miratra.svngitkit.core.internal.CommitBranchPair;
import com.miratra.svngitkit.core.internal.CommitInfo2;
import com.miratra.svngitkit.core.internal.FileChange;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RepoBinding;
import com.miratra.svngitkit.core.internal.SvnSession;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEditor extends EditorBase implements CommitEditor {

    protected final WorkspaceEditor workspace;
    protected final GitContext node;
    protected final SvnSession context;
    /**
     * Set by resolveBranch on each open; returned by getRoot and used as the fallback of
     * currentCommit.
     */
    protected CommitId target;
    /**
     * Set by findCommit on each open; stays null when the branch was added or replaced without a
     * copy, or when no copy source leads to a commit.
     */
    protected CommitId source;
    protected final List children;
    /**
     * Null until setSource is called, so opening a target before that fails with a
     * NullPointerException in resolveBranch.
     */
    protected CommitInfo2 repository;

    public BaseEditor(WorkspaceEditor workspace, GitContext node, SvnSession context) {
        this.workspace = workspace;
        this.node = node;
        this.context = context;
        this.children = new ArrayList();
        this.source = null;
        this.target = null;
    }

    @Override
    public void setSource(CommitInfo2 repository) {
        this.repository = repository;
    }

    @Override
    public CommitId getRoot() {
        return this.target;
    }

    @Override
    public CommitId getTarget() {
        return this.source;
    }

    @Override
    public List getChildren() {
        return this.children;
    }

    /**
     * The revision argument is not used: the target is resolved at the session's latest revision,
     * and the source comes from the edit source's copy records.
     */
    @Override
    public void openTarget(Branch branch, long revision) {
        clearState();
        this.target = resolveBranch(branch);
        this.source = findCommit(this.repository, branch);
    }

    /**
     * Same result as the two-argument form; neither host nor revision changes it.
     */
    @Override
    public void openTarget(Branch branch, String host, long revision) {
        clearState();
        this.target = resolveBranch(branch);
        this.source = findCommit(this.repository, branch);
    }

    /**
     * Source first, then target, then null.
     */
    protected CommitId currentCommit() {
        if (this.source != null) {
            return this.source;
        }
        if (this.target != null) {
            return this.target;
        }
        return null;
    }

    // Walks up the branch path until a recorded change yields a commit for the mapped path.
    protected CommitId findCommit(CommitInfo2 editSource, Branch branch) {
        // Lookups start at the full branch name and move to the parent one level per pass.
        PathChangeSet index = editSource.getContext();
        String name = branch.getName();
        String path = name;
        while (path.length() > 0) {
            FileChange change = index.getEntry(path);
            if (change == null) {
                path = PathUtils.getParent(path);
                continue;
            }
            String copySourcePath = change.getCopySourcePath();
            // A change without copy source ends the search when it adds or replaces the path,
            // since nothing earlier can be inherited; a plain modification lets the walk go on
            // upward.
            if (copySourcePath == null) {
                if (change.isAdded() || change.isReplaced()) {
                    return null;
                }
                path = PathUtils.getParent(path);
                continue;
            }
            // The relative part from the matched prefix down to the full name is carried onto the
            // copy source path.
            CommitId commit = commitAt(
                    PathUtils.join(copySourcePath, Log.check(PathUtils.relativize(path, name))),
                    change.getCopySourceRevision()
            );
            // A copy whose source leads to no branch or no commit at that revision does not end
            // the walk; a copy higher up may still resolve.
            if (commit != null) {
                return commit;
            }
            path = PathUtils.getParent(path);
        }
        return null;
    }

    /**
     * The same branch is passed as branch and as head branch, so the head case in resolveCommit
     * hinges only on the edit source's revision number being the latest revision plus one.
     */
    protected CommitId resolveBranch(Branch branch) {
        RefHistory history = this.context.getHistory(branch.getRefSpec());
        long latest = this.context.getLatestRevision();
        return resolveCommit(
                this.node,
                this.context,
                history,
                branch,
                this.repository.getRevisionNumber(),
                branch,
                latest
        );
    }

    // The helpers above under the names the subclasses use.

    protected void resetState() {
        clearState();
    }

    protected CommitId resolveSource(CommitInfo2 editSource, Branch branch) {
        return findCommit(editSource, branch);
    }

    protected CommitId resolveTarget(Branch branch) {
        return resolveBranch(branch);
    }

    protected CommitId findHeadCommitId() {
        return currentCommit();
    }

    protected CommitId getHeadId() {
        return currentCommit();
    }

    protected void clearState() {
        this.target = null;
        this.source = null;
        this.children.clear();
    }

    /**
     * Returns the history's commit at revision, or null if there is none; only in the head case
     * can the commit that the git context holds for the branch's ref be returned instead.
     */
    public static CommitId resolveCommit(GitContext git, SvnSession session, RefHistory history, Branch branch, long headRevision, Branch headBranch, long revision) {
        CommitId commit = history.commitAt(revision);
        if (commit == null) {
            return null;
        }
        // The head is one revision ahead: the head commit may take precedence if its binding points at this revision.
        if (branch.equals(headBranch) && headRevision == revision + 1) {
            CommitId headCommit = git.findCommit(headBranch.getRefSpec());
            // usable needs a head commit and a revision not beyond the latest one; further down it
            // is narrowed to the head commit being the history commit.
            boolean usable = true;
            if (headCommit == null) {
                usable = false;
            }
            if (usable && revision > session.getLatestRevision()) {
                usable = false;
            }
            boolean matched = false;
            // matched holds only when the head commit's binding names this revision, its URL maps
            // to this same branch, and the ref lookup for exactly this revision returns a first
            // ref at this revision.
            if (headCommit != null) {
                RepoBinding binding = git.getBinding().bindingOf(headCommit);
                matched = binding != null && binding.getRevision() == revision;
                if (matched) {
                    CommitBranchPair pair = git.findBranchPair(binding.getUrl(), session.getRefs());
                    if (pair == null) {
                        matched = false;
                    } else if (!pair.getBranch().equals(branch)) {
                        matched = false;
                    } else {
                        // Inclusive on both ends with equal bounds, so only refs recorded at
                        // exactly this revision qualify.
                        RevisionRange range = new RevisionRange(revision, RangeInclusion.INCLUDING, revision, RangeInclusion.INCLUDING, 1);
                        List refs = git.getBinding().findRefs(session.resolveUuid(false), branch.getRefSpec().getName(), range);
                        if (refs.size() == 0) {
                            matched = false;
                        } else if (((RemoteRef) refs.get(0)).getRevision() != revision) {
                            matched = false;
                        }
                    }
                }
            }
            if (usable) {
                usable = commit.equals(headCommit);
            }
            if (usable && matched) {
                return commit;
            }
            // Traced: when matched, the head commit comes back, and when usable also holds it
            // equals commit anyway; without a match the history commit is returned whatever usable
            // is. With history commit C at 10, head revision 11 and head commit H bound to 10 on
            // this branch, H is returned.
            if (matched) {
                return headCommit;
            }
            return commit;
        }
        return commit;
    }

    /**
     * Looks up the branch that findBranch gives for the copy source path and reads its history at
     * the copy revision; any missing step gives null.
     */
    private CommitId commitAt(String path, long revision) {
        if (path == null) {
            return null;
        }
        Branch branch = this.context.getRefs().getBranches().findBranch(path);
        if (branch == null) {
            return null;
        }
        return this.context.getHistory(branch.getRefSpec()).commitAt(revision);
    }

}
