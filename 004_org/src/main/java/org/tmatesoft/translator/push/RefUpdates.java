/*
 * Holds the outcome of comparing two ref indexes: both indexes, the change set between them, the
 * head nodes, and the nodes still pending translation. It answers ref queries about those changes:
 * a commit's refs filtered by kind, deleted refs, and moved refs still to translate. isCandidate
 * uses the graph edges of pending nodes to drop moves they already cover.
 */
package org.tmatesoft.translator.push;


import org.tmatesoft.translator.graph.RefType;
import com.miratra.svngitkit.core.fetch.CommitId;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefUpdates {

    /**
     * GraphTranslator passes the source and target indexes here; PushResultChecker passes the
     * fresh remote index and the earlier second index.
     */
    private final RefIndex localIndex;
    private final RefIndex remoteIndex;

    private final RefChanges changeSet;

    private final Set<CommitNode> headNodes;
    private final Set<CommitNode> pendingNodes;

    public RefUpdates(RefIndex localIndex,
                      RefIndex remoteIndex,
                      RefChanges changeSet,
                      Set<CommitNode> headNodes,
                      Set<CommitNode> pendingNodes) {
        this.localIndex = localIndex;
        this.remoteIndex = remoteIndex;
        this.changeSet = changeSet;
        this.headNodes = headNodes;
        this.pendingNodes = pendingNodes;
    }

    public RefIndex getRemoteIndex() {
        return remoteIndex;
    }

    public RefIndex getLocalIndex() {
        return localIndex;
    }

    public RefChanges getChangeSet() {
        return changeSet;
    }

    public boolean isUnmodified(@Nullable Ref2 ref) {
        return changeSet.isUnmodified(ref);
    }

    @Nullable
    public RefChange getChange(Ref2 ref) {
        return changeSet.getChanges().get(ref);
    }

    @NotNull
    public Map<Ref2, RefChange> getChangeMap() {
        return changeSet.getChanges();
    }

    public Set<CommitNode> getHeadNodes() {
        return headNodes;
    }

    public Set<CommitNode> getPendingNodes() {
        return pendingNodes;
    }

    public boolean hasPendingNodes() {
        return !pendingNodes.isEmpty();
    }

    public boolean hasChanges() {
        return !changeSet.getChanges().isEmpty();
    }

    public Set<Ref2> getRefsOf(CommitNode node, RefType... kinds) {
        final RefIndex index = getLocalIndex();
        return collectRefs(node, index, kinds);
    }

    private Set<Ref2> collectRefs(CommitNode node, RefIndex index, RefType... kinds) {
        final Set<Ref2> refs = index.getRefsAt(node.getCommitId());
        // With no kinds, or a null array, the index's own set is returned unfiltered; otherwise a
        // new set is built and its order is not kept.
        if (kinds == null || kinds.length == 0) {
            return refs;
        }
        final Set<Ref2> allowedRefs = new HashSet<Ref2>(refs.size());
        for (Ref2 ref : refs) {
            for (RefType kind : kinds) {
                // A ref is kept when its kind matches any requested kind, so asking for two kinds
                // keeps refs of either.
                if (ref.getKind() == kind) {
                    allowedRefs.add(ref);
                }
            }
        }
        return allowedRefs;
    }

    @NotNull
    public Set<Ref2> getRefsToTranslate() {
        Set<Ref2> refs = new LinkedHashSet<Ref2>();
        for (Map.Entry<Ref2, RefChange> entry : changeSet.getChanges().entrySet()) {
            if (isCandidate(entry.getKey(), entry.getValue())) {
                refs.add(entry.getKey());
            }
        }
        return refs;
    }

    @NotNull
    public Set<Ref2> getRefsToUpdate() {
        Set<Ref2> refs = new LinkedHashSet<Ref2>();
        for (Map.Entry<Ref2, RefChange> entry : changeSet.getChanges().entrySet()) {
            // Only deletions are listed here; moved refs come from getRefsToTranslate.
            if (entry.getValue().isDeleted()) {
                refs.add(entry.getKey());
            }
        }
        return refs;
    }

    /**
     * True when the remote index already puts the ref on this commit or any child edge reaches it.
     */
    private boolean isReachable(Ref2 ref, CommitNode node) {
        if (remoteIndex.getRefsAt(node.getCommitId()).contains(ref))
            return true;
        for (CommitEdge childEdge : node.getChildEdges()) {
            if (childEdge.getReachableRefs().contains(ref))
                return true;
        }
        return false;
    }

    // A ref moved to a head commit is skipped while a pending child of its old commit still carries it.
    private boolean isCandidate(Ref2 ref, RefChange change) {
        // Added and deleted refs never count, only moves.
        if (!change.isMoved()) {
            return false;
        }

        final CommitId newId = change.getNewId();
        if (newId == null) {
            return false;
        }

        boolean isHead = false;
        for (CommitNode headNode : headNodes) {
            if (newId.equals(headNode.getCommitId())) {
                isHead = true;
                break;
            }
        }

        // A move onto a commit that is not a head always counts.
        if (!isHead) {
            return true;
        }

        final CommitId oldId = change.getOldId();
        if (oldId == null) {
            return false;
        }

        boolean hasChildren = false;
        // Example: a ref moved from A to head H. If a pending node P has A as a parent and P or
        // one of its child edges reaches the ref, the result is false; with no such P it is true.
        for (CommitNode pendingNode : pendingNodes) {
            for (CommitNode parentNode : pendingNode.getParents()) {
                if (oldId.equals(parentNode.getCommitId())) {
                    if (isReachable(ref, pendingNode)) {
                        hasChildren = true;
                        // The break leaves only the inner loop; the outer scan goes on, which
                        // leaves the result unchanged.
                        break;
                    }
                }
            }
        }

        if (hasChildren) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        final Iterator<Map.Entry<Ref2, RefChange>> iterator = changeSet.getChanges().entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<Ref2, RefChange> e = iterator.next();
            final Ref2 ref = e.getKey();
            final RefChange refChange = e.getValue();
            // Each change renders as the lower-cased kind, the ref name and "old => new", joined
            // by "; "; a null id prints as "null".
            builder.append(ref.getKind().toString().toLowerCase());
            builder.append(" ");
            builder.append(ref.getRef());
            builder.append(" ");
            builder.append(refChange.getOldId());
            builder.append(" => ");
            builder.append(refChange.getNewId());
            if (iterator.hasNext()) {
                builder.append("; ");
            }
        }
        return builder.toString();
    }

}
