/*
 * Turns a depth-first stream of two-sided file changes into subclass callbacks on full paths.
 * visit appends the child's name to a running path prefix, then dispatches on which of the two
 * nodes is present and on whether each is a blob or a gitlink. leave takes that name back off the
 * prefix and dispatches once more, on the parent's path. The prefix stays correct only if every
 * visit is matched by a leave, in nesting order.
 */
package com.miratra.svngitkit.core.internal.properties;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.DiffListener;
import com.miratra.svngitkit.core.fetch.FileChange;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.PathUtils;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractPathEditor implements DiffListener {

	/**
	 * Path of the entry being visited: names are joined onto it on visit and trimmed off on leave,
	 * starting from the constructor path or "" when that path is null.
	 */
	private String currentPathPrefix;
	/**
	 * Last path that produced onCopy; it stays null until then and is only ever replaced, never
	 * cleared.
	 */
	private String lastCheckedPathPrefix;

	protected abstract void onAdd(String targetPath, String targetName, FileChange change, TreeNode first, TreeNode second);

	protected abstract void onDelete(String targetPath, String targetName, FileChange change, TreeNode first, TreeNode second);

	protected abstract void onReplace(String targetPath, String targetName, FileChange change, TreeNode first, TreeNode second);

	protected abstract void onModify(String targetPath, String targetName, FileChange change, TreeNode first, TreeNode second);

	protected abstract void onCopy(String targetPath, String targetName, FileChange change, TreeNode first, TreeNode second);

	protected abstract void onMove(String targetPath, String targetName, FileChange change, TreeNode first, TreeNode second);

	protected abstract void onFailure(String targetPath, String targetName, FileChange change, TreeNode first, TreeNode second) throws GitKitException2;

	protected abstract void onAddPath(String path, FileChange change, TreeNode first, TreeNode second);

	protected abstract void onDeletePath(String path, FileChange change, TreeNode first, TreeNode second);

	protected abstract void onUnchangedPath(String path, FileChange change, TreeNode first, TreeNode second);

	public AbstractPathEditor(@Nullable String path) {
		currentPathPrefix = path == null ? "" : path;
	}

	@Override
	public void visit(FileChange change) {
		TreeNode first = change.getNode(0);
		TreeNode second = change.getNode(1);

		// The name comes from the second node when the first is missing, otherwise from the first
		// node.
		String childName = first.isMissing() ? second.getName() : first.getName();
		// The prefix is changed before dispatch, so every handler below receives the child's full
		// path rather than its parent's.
		currentPathPrefix = PathUtils.join(currentPathPrefix, childName);

		if (isOnlyFirstPresent(first, second)) {
			handleFirstPath(currentPathPrefix, childName, change, first, second);
		} else if (isOnlySecondPresent(first, second)) {
			handleSecondPath(currentPathPrefix, childName, change, first, second);
		} else if (areBothPresent(first, second)) {
			handleBothPaths(currentPathPrefix, childName, change, first, second);
		} else {
			onUnchangedPath(currentPathPrefix, change, first, second);
		}
	}

	@Override
	public void leave(FileChange change) {
		// The prefix is trimmed first, so the leave-time callbacks below receive the parent's
		// path, not the child's.
		currentPathPrefix = PathUtils.getParent(currentPathPrefix);
		TreeNode first = change.getNode(0);
		TreeNode second = change.getNode(1);
		// First-only entries get no callback when they are left.
		if (isOnlyFirstPresent(first, second)) {
			// NOP
		} else if (isOnlySecondPresent(first, second)) {
			dispatchDeletion(currentPathPrefix, change, first, second);
		} else if (areBothPresent(first, second)) {
			dispatchDeletion(currentPathPrefix, change, first, second);
		} else {
			onUnchangedPath(currentPathPrefix, change, first, second);
		}
	}

	/**
	 * Chooses by the second node's kind only: a blob gives onDeletePath, a gitlink gives
	 * onAddPath, and any other kind gives onUnchangedPath.
	 */
	private void dispatchDeletion(String name, FileChange change, TreeNode first, TreeNode second) {
		NodeKind kind = second.getKind();
		if (kind.isBlob()) {
			onDeletePath(name, change, first, second);
		} else if (kind.isGitlink()) {
			onAddPath(name, change, first, second);
		} else {
			onUnchangedPath(currentPathPrefix, change, first, second);
		}
	}

	private void handleFirstPath(String path, String childName, FileChange change, TreeNode first, TreeNode second) {
		// Returns without any callback when PathUtils.isAncestorPath, with its third argument
		// false, relates this path to the last path that produced onCopy.
		if (lastCheckedPathPrefix != null && PathUtils.isAncestorPath(path, lastCheckedPathPrefix, false)) {
			return;
		}
		NodeKind kind = first.getKind();
		if (kind.isBlob()) {
			onMove(path, childName, change, first, second);
		} else if (kind.isGitlink()) {
			onCopy(path, childName, change, first, second);
			// Only gitlinks are recorded here, so blob entries handled through onMove never cause
			// later paths to be passed over.
			lastCheckedPathPrefix = path;
		} else {
			onUnchangedPath(currentPathPrefix, change, first, second);
		}
	}

	private void handleSecondPath(String path, String childName, FileChange change, TreeNode first, TreeNode second) {
		NodeKind kind = second.getKind();
		if (kind.isBlob()) {
			onModify(path, childName, change, first, second);
		} else if (kind.isGitlink()) {
			onReplace(path, childName, change, first, second);
		} else {
			onUnchangedPath(currentPathPrefix, change, first, second);
		}
	}

	private void handleBothPaths(String path, String childName, FileChange change, TreeNode first, TreeNode second) {
		NodeKind kind1 = first.getKind();
		NodeKind kind2 = second.getKind();

		// When both sides fall in the same category, two blobs give onDelete, two gitlinks give
		// onAdd, and two nodes that are neither (for example two trees) give onUnchangedPath.
		if (kind1.isBlob() == kind2.isBlob()
				&& kind1.isGitlink() == kind2.isGitlink()) {
			if (kind1.isBlob()) {
				onDelete(path, childName, change, first, second);
			} else if (kind1.isGitlink()) {
				onAdd(path, childName, change, first, second);
			} else {
				onUnchangedPath(currentPathPrefix, change, first, second);
			}
		} else {
			// The kinds differ, so the change is split into a first-only half and a second-only
			// half; for example, a blob replaced by a gitlink yields onMove and then onReplace on
			// the same path.
			handleFirstPath(path, childName, change, first, TreeNode.ABSENT);
			handleSecondPath(path, childName, change, TreeNode.ABSENT, second);
		}
	}

	private boolean isOnlySecondPresent(TreeNode first, TreeNode second) {
		return first.isMissing() && !second.isMissing();
	}

	private boolean isOnlyFirstPresent(TreeNode first, TreeNode second) {
		return !first.isMissing() && second.isMissing();
	}

	private boolean areBothPresent(TreeNode first, TreeNode second) {
		return !first.isMissing() && !second.isMissing();
	}
}
