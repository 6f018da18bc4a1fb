/*
 * Links a tail node to its only parent and to the one local ref found at that parent. The checks
 * run in order, and each can decline with null: several links, a branch or shelf ref on the node
 * itself, a parent with other children, zero or several local refs at the parent, or a ref that
 * these updates leave unmodified.
 */
package org.tmatesoft.translator.branchdetect;

import com.miratra.svngitkit.core.internal.Log;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.branch.BaseTailNode;
import org.tmatesoft.translator.branch.TailNode;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.ContextResolver;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefUpdates;

public class SingleParentResolver implements CandidateFinder {

    @Override
    public TailNode find(
        @NotNull BaseTailNode node,
        @NotNull RefUpdates updates,
        @NotNull ContextResolver resolver) {

        // Both the link set and the ordered link list must hold exactly one entry.
        if (node.getLinks().size() != 1 || node.getOrderedLinks().size() != 1) {
            return null;
        }

        for (Ref2 ref : node.getRefs()) {
            if (ref.isBranch() || ref.isShelf()) {
                return null;
            }
        }

        List<CommitNode> parents = node.getParents();
        Log.check(parents.size() == 1, "Unexpected count of parents "+parents.size()+" for commit "+node.getCommitId());
        CommitNode parent = parents.get(0);
        if (parent.getChildEdges().size() != 1) {
            return null;
        }

        Set<Ref2> parentRefs = updates.getLocalIndex().refsAt(parent.getCommitId());
        if (parentRefs.size() != 1) {
            return null;
        }

        Ref2 ref = parentRefs.iterator().next();
        // A ref that these updates leave unmodified cannot serve as the tail's branch.
        if (updates.isUnmodified(ref)) {
            return null;
        }
        return new TailNode(
            node, ref, parent);
    }

}
