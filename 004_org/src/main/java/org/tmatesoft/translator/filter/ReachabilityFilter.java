/*
 * Decides whether a tail node's primary branch may be attached to its commit, by comparing the
 * remote and local ref indexes with the update's pending nodes. A node without a primary branch is
 * rejected; one whose own refs include it is accepted. If the remote index knows the branch, the
 * node is rejected when another pending node carries it instead, when strict mode finds it on
 * another node's first-parent refs, or when a non-tip node has an ancestor tip or unsynced
 * descendant.
 */
package org.tmatesoft.translator.filter;

import com.miratra.svngitkit.core.fetch.CommitId;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.push.CommitEdge;
import org.tmatesoft.translator.push.CommitNode;
import org.tmatesoft.translator.push.Ref2;
import org.tmatesoft.translator.push.RefIndex;
import org.tmatesoft.translator.push.RefUpdates;
import org.tmatesoft.translator.branch.TailNode;

public class ReachabilityFilter implements RefFilter {

	/**
	 * When true, adds the first-parent check of isRecordedOnHead and hasSiblingRecorded.
	 */
	private final boolean strict;

	public ReachabilityFilter(boolean strict) {
		this.strict = strict;
	}

	@Override
	public boolean accept(@NotNull TailNode node, RefUpdates refUpdates) {
		final Ref2 ref = node.getPrimaryBranch();
		if (ref == null) {
			return false;
		}

		if (node.getRefs().contains(ref)) {
			return true;
		}

		boolean mayBeReferredByRemoteRepository = isReferencedBy(ref, refUpdates.getRemoteIndex());
		if (mayBeReferredByRemoteRepository) {
			// Rejects when this commit does not carry the branch but some other pending node does.
			if (!isReferencedByHead(ref, node.getCommit(), refUpdates) && hasSiblingReference(node.getCommit(), ref, refUpdates)) {
				return false;
			}
			if (strict && !isRecordedOnHead(ref, node.getCommit(), refUpdates) && hasSiblingRecorded(node.getCommit(), ref, refUpdates)) {
				return false;
			}

			final boolean tip = isTipOf(node, refUpdates);
			// A node is a tip when its natural ancestor holds the branch locally; a non-tip loses
			// to another pending node whose parent holds it.
			if (!tip && hasAncestorTip(node, refUpdates)) {
				return false;
			}

			if (!tip && hasUnsyncedDescendant(node, refUpdates)) {
				return false;
			}
		}

		if (!mayBeReferredByRemoteRepository && isReferencedBy(ref, refUpdates.getLocalIndex())) {
			// ref is only known locally: accept it only if the natural ancestor already carries it
			return isTipOf(node, refUpdates);
		}

		return true;
	}

	/**
	 * True when a local ref at any parent of the node is also reached from the node's commit
	 * through the remote index or a child edge.
	 */
	private boolean hasUnsyncedDescendant(TailNode node, RefUpdates refUpdates) {
		if (node.getParentCount() == 0) {
			return false;
		}
		for (CommitNode parentNode : node.getParents()) {
			for (Ref2 ref : refUpdates.getLocalIndex().refsAt(parentNode.getCommitId())) {
				if (isReferencedByHead(ref, node.getCommit(), refUpdates)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scans every commit of the index, so cost grows with its size.
	 */
	private boolean isReferencedBy(@NotNull Ref2 branch, @NotNull RefIndex refIndex) {
		for (CommitId commitId : refIndex.getCommits()) {
			if (refIndex.refsAt(commitId).contains(branch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Referenced means the remote index points the branch at this commit, or a child edge reaches
	 * it.
	 */
	private boolean isReferencedByHead(@NotNull Ref2 branch, @NotNull CommitNode headNode, RefUpdates refUpdates) {
		if (refUpdates.getRemoteIndex().refsAt(headNode.getCommitId()).contains(branch)) {
			return true;
		}
		for (CommitEdge headNodeChildEdge : headNode.getChildEdges()) {
			if (headNodeChildEdge.getReachableRefs().contains(branch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The node itself is skipped by commit id, so only other pending nodes count.
	 */
	private boolean hasSiblingReference(@NotNull CommitNode childNode, @NotNull Ref2 branch, RefUpdates refUpdates) {
		for (CommitNode commitNode : refUpdates.getPendingNodes()) {
			if (childNode.getCommitId().equals(commitNode.getCommitId())) {
				continue;
			}
			if (isReferencedByHead(branch, commitNode, refUpdates)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as isReferencedByHead, except that it checks first-parent refs instead of reachable refs.
	 */
	private boolean isRecordedOnHead(@NotNull Ref2 branch, @NotNull CommitNode headNode, RefUpdates refUpdates) {
		if (refUpdates.getRemoteIndex().refsAt(headNode.getCommitId()).contains(branch)) {
			return true;
		}
		for (CommitEdge headNodeChildEdge : headNode.getChildEdges()) {
			if (headNodeChildEdge.getFirstParentRefs().contains(branch)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasSiblingRecorded(@NotNull CommitNode childNode, @NotNull Ref2 branch, RefUpdates refUpdates) {
		for (CommitNode commitNode : refUpdates.getPendingNodes()) {
			if (childNode.getCommitId().equals(commitNode.getCommitId())) {
				continue;
			}
			if (isRecordedOnHead(branch, commitNode, refUpdates)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False without a natural ancestor, so such nodes are never tips.
	 */
	private boolean isTipOf(TailNode node, RefUpdates refUpdates) {
		final CommitNode naturalParent = node.getNaturalAncestor();
		if (naturalParent == null) {
			return false;
		}
		return refUpdates.getLocalIndex().refsAt(naturalParent.getCommitId()).contains(node.getPrimaryBranch());
	}

	/**
	 * For each other pending node carrying the branch, true if any non-null parent holds it in the
	 * local index.
	 */
	private boolean hasAncestorTip(TailNode node, RefUpdates refUpdates) {
		final CommitNode headNode = node.getCommit();
		final Ref2 branch = node.getPrimaryBranch();
		for (CommitNode otherNode : refUpdates.getPendingNodes()) {
			if (headNode.getCommitId().equals(otherNode.getCommitId())) {
				continue;
			}
			if (branch == null) {
				continue;
			}
			if (isReferencedByHead(branch, otherNode, refUpdates)) {
				for (CommitNode parentCommitNode : otherNode.getParents()) {
					if (parentCommitNode == null) {
						continue;
					}
					if (refUpdates.getLocalIndex().refsAt(parentCommitNode.getCommitId()).contains(branch)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
