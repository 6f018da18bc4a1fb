package org.tmatesoft.translator.rule2;

import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.Set;

import org.tmatesoft.translator.graph.CommitLink;
import org.tmatesoft.translator.graph.CommitNode;
import org.tmatesoft.translator.graph.RefKey;
import org.tmatesoft.translator.graph.RefSnapshot;
import org.tmatesoft.translator.graph.RefType;
import org.tmatesoft.translator.graph.TranslationPlan;
import org.tmatesoft.translator.tailsearch.TailNode;

/**
 * Filters-out conflicted refs; e.g. refs that conflict over commit history in Git or SVN repos.
 *
 */
public class ConflictRule implements RefRule {

    /**
     * Whether the check against the refs of skipped links is applied as well.
     */
    private final boolean checkBranches;

    public ConflictRule(boolean checkBranches) {
        this.checkBranches = checkBranches;
    }

    /**
     * Unlike CaseConflictRule, a node without a primary branch is rejected here.
     */
    public boolean accept(TailNode node, TranslationPlan plan) {
        RefKey ref = node.getPrimaryBranch();
        if (ref == null) {
            return false;
        }

        // An empty type array is passed, and the result is treated as the node's own refs.
        Set<RefKey> exact = node.filterByKind(new RefType[0]);
        if (exact.contains(ref)) {
            // The ref is one of the node's own refs
            return true;
        }

        // The ref is already used in target history: reject it when it conflicts with other pending nodes.
        boolean isUsedInTarget = isRefUsed(ref, plan.getTargetGraph());
        if (isUsedInTarget) {
            // Current commit does not carry the ref
            if (!isInBranch(ref, node.getCommit(), plan)) {
                // Fail if another pending node carries it
                if (hasConflictingBranch(node.getCommit(), ref, plan)) {
                    return false;
                }
            }
            // Same check against the refs of skipped links
            if (checkBranches && !isInRemoteBranch(ref, node.getCommit(), plan)) {
                // Fail if another pending node carries it
                if (hasConflictingRemoteBranch(node.getCommit(), ref, plan)) {
                    return false;
                }
            }

            // For a ref that the node's natural ancestor carries in the source graph, the merge
            // and descendant checks are skipped.
            boolean isHeadRef = isHeadRef(node, plan);
            if (!isHeadRef && hasMergeConflict(node, plan)) {
                return false;
            }
            if (!isHeadRef && hasDescendantConflict(node, plan)) {
                return false;
            }
        }

        // This is reached only when the ref is absent from the target graph. A ref found in
        // neither graph falls through and is accepted.
        if (!isUsedInTarget && isRefUsed(ref, plan.getSourceGraph())) {
            // Ref only used in source: accept it only if the natural ancestor carries it
            return isHeadRef(node, plan);
        }

        return true;
    }

    /**
     * Returns true when a ref held in the source graph by any linked commit is also in branch at
     * this node's commit. This check walks only the links of this node.
     */
    private boolean hasDescendantConflict(TailNode node, TranslationPlan plan) {
        if (node.getLinkCount() == 0) {
            return false;
        }
        for (CommitNode descendantCommit : node.getLinks()) {
            for (RefKey descendantRef : plan.getSourceGraph().getRefsAt(descendantCommit.getCommitId())) {
                if (isInBranch(descendantRef, node.getCommit(), plan)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This is a full scan over every commit id in the graph, so its cost grows with the size of
     * the graph.
     */
    private boolean isRefUsed(RefKey ref, RefSnapshot graph) {
        for (CommitId commitId : graph.getCommitIds()) {
            if (graph.getRefsAt(commitId).contains(ref)) {
                return true;
            }
        }
        return false;
    }

    // Whether the target graph has the ref at this commit, or one of its skipped links is flagged with it
    private boolean isInBranch(RefKey ref, CommitNode commit, TranslationPlan plan) {
        if (plan.getTargetGraph().getRefsAt(commit.getCommitId()).contains(ref)) {
            return true;
        }
        // Skipped links are matched by their flags here, while isInRemoteBranch matches them by
        // their refs.
        for (CommitLink skipped : commit.getSkipped()) {
            if (skipped.getFlags().contains(ref)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasConflictingBranch(CommitNode currentNode, RefKey refName, TranslationPlan plan) {
        // The node's own commit is excluded by commit id, so only other pending nodes can cause a
        // conflict.
        for (CommitNode candidateNode : plan.getPendingNodes()) {
            if (currentNode.getCommitId().equals(candidateNode.getCommitId())) {
                continue;
            }
            if (isInBranch(refName, candidateNode, plan)) {
                return true;
            }
        }
        return false;
    }

    // Whether the target graph has the ref at this commit, or one of its skipped links refers to it
    private boolean isInRemoteBranch(RefKey ref, CommitNode commit, TranslationPlan plan) {
        if (plan.getTargetGraph().getRefsAt(commit.getCommitId()).contains(ref)) {
            return true;
        }

        for (CommitLink skipped : commit.getSkipped()) {
            if (skipped.getRefs().contains(ref)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasConflictingRemoteBranch(CommitNode currentCommit, RefKey refName, TranslationPlan plan) {
        for (CommitNode candidateCommit : plan.getPendingNodes()) {
            if (currentCommit.getCommitId().equals(candidateCommit.getCommitId())) {
                continue;
            }
            if (isInRemoteBranch(refName, candidateCommit, plan)) {
                return true;
            }
        }
        return false;
    }

    private boolean isHeadRef(TailNode node, TranslationPlan plan) {
        CommitNode ancestorNode = node.getNaturalAncestor();
        if (ancestorNode == null) {
            return false;
        }
        return plan.getSourceGraph().getRefsAt(ancestorNode.getCommitId()).contains(node.getPrimaryBranch());
    }

    // Whether another pending node carrying the ref has a parent that holds the ref in the source graph
    private boolean hasMergeConflict(TailNode node, TranslationPlan plan) {
        CommitNode commit = node.getCommit();
        RefKey ref = node.getPrimaryBranch();
        for (CommitNode conflictNode : plan.getPendingNodes()) {
            // A null ref means no pending node can match, so every node is passed over and false
            // is returned.
            if (commit.getCommitId().equals(conflictNode.getCommitId()) || ref == null) {
                continue;
            }
            if (!isInBranch(ref, conflictNode, plan)) {
                continue;
            }
            for (CommitNode parent : conflictNode.getParents()) {
                // Parent entries may be null, and a null entry is skipped.
                if (parent == null) {
                    continue;
                }
                if (plan.getSourceGraph().getRefsAt(parent.getCommitId()).contains(ref)) {
                    return true;
                }
            }
        }
        return false;
    }

}
