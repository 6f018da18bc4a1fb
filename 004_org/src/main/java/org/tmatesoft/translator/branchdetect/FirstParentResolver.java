/*
 * Chooses a parent link for a tail node by looking only at its parent list; the ref updates and
 * context resolver are never read.
 */
package org.tmatesoft.translator.branchdetect;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.BaseTailNode;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.ContextResolver;
import org.tmatesoft.translator.push.RefUpdates;

/**
 * Fallback strategy: once every parent is skipped, the first parent is taken and no branch is set.
 */
public class FirstParentResolver implements CandidateFinder {

    @Override
    public TailNode find(
        @NotNull BaseTailNode node,
        @NotNull RefUpdates updates,
        @NotNull ContextResolver resolver) {
        List<CommitNode> parents = node.getParents();
        // A node with no parents has nothing to link to, so the strategy declines with null.
        if (parents.isEmpty()) {
            return null;
        }
        // A single parent that is not skipped is enough to decline.
        for (CommitNode parent : parents) {
            if (!parent.isSkipped()) {
                return null;
            }
        }
        CommitNode first = parents.get(0);
        return new TailNode(node, null, first);
    }
}
