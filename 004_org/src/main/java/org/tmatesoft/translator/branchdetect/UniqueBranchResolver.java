/*
 * Chooses a tail node's branch from the refs at its parents. For each parent, selectBranch picks
 * one local ref. findCandidate keeps that ref only if the updates modify it and the parent's
 * children pass a uniqueness check, and the node's own commit must then reach it as well. A result
 * is returned only when exactly one parent yields such a ref; no match or several matches give
 * null.
 */
package org.tmatesoft.translator.branchdetect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.branch.BaseTailNode;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.ContextResolver;
import org.tmatesoft.translator.push.PushedRef;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefUpdates;

public class UniqueBranchResolver implements CandidateFinder {

    public UniqueBranchResolver() {
    }

    @Override
    @Nullable
    public TailNode find(
        @NotNull BaseTailNode node,
        @NotNull RefUpdates updates,
        @NotNull ContextResolver resolver) {
        // A node that already carries a branch or shelf ref is not resolved here.
        for (Ref2 ref : node.getRefs()) {
            if (ref.isBranch() || ref.isShelf()) {
                return null;
            }
        }
        List<TailNode> result = new ArrayList<TailNode>();
        for (CommitNode parent : node.getParents()) {
            Ref2 candidate = findCandidate(parent, updates);
            if (null != candidate) {
                if (isReachable(node.getCommit(), candidate, updates)) {
                    TailNode current = new TailNode(
                        node, candidate, parent);
                    result.add(current);
                }
            }
        }
        // For example, two merge parents that each offer a reachable ref are ambiguous and give
        // null, just as no match does.
        if (result.size() != 1) {
            return null;
        }

        return result.get(0);
    }

    /**
     * A parent's branch qualifies only if these updates do not leave it unmodified. Unless the
     * parent has depth 1, exactly one untranslated child of the parent must also reach it.
     */
    @Nullable
    private Ref2 findCandidate(@NotNull CommitNode parent, @NotNull RefUpdates updates) {
        Ref2 result = selectBranch(parent, updates);
        if (null == result) {
            return null;
        }
        if (updates.isUnmodified(result)) {
            return null;
        }

        // A parent at depth 1 is accepted without counting its children.
        if (parent.getDepth() == 1) {
            return result;
        }

        // Translated children are skipped, and of the rest exactly one must reach the ref. Two
        // untranslated children that both reach it give a count of 2, and so null.
        int candidatesCount = 0;
        for (CommitNode child : parent.getChildren()) {
            if (child.isTranslated()) {
                continue;
            }
            if (isReachable(child, result, updates)) {
                candidatesCount += 1;
            }
        }
        if (candidatesCount == 1) {
            return result;
        }
        return null;
    }

    @Nullable
    private Ref2 selectBranch(@NotNull CommitNode commit, @NotNull RefUpdates updates) {
        Set<Ref2> refs = updates.getLocalIndex().refsAt(commit.getCommitId());
        if (refs.isEmpty()) {
            return null;
        }
        // A single local ref is taken as is. With several, the commit's pushed ref breaks the tie,
        // and a missing pushed ref or no name match gives null.
        if (refs.size() == 1) {
            return refs.iterator().next();
        }

        PushedRef pushed = commit.getPushedRef();
        if (pushed == null) {
            return null;
        }
        for (Ref2 ref : refs) {
            // Names are compared against the git reference of the pushed ref's binding.
            if (ref.getRef().equals(pushed.getRef().getGitReference())) {
                return ref;
            }
        }

        return null;
    }

    /**
     * True when the remote index lists the ref at this commit, or when any child edge reaches it.
     */
    private boolean isReachable(
        @NotNull CommitNode h,
        @NotNull Ref2 ref,
        @NotNull RefUpdates updates) {
        if (updates.getRemoteIndex().refsAt(h.getCommitId()).contains(ref)) {
            return true;
        }
        for (CommitEdge edge : h.getChildEdges()) {
            if (edge.getReachableRefs().contains(ref)) {
                return true;
            }
        }
        return false;
    }

}
