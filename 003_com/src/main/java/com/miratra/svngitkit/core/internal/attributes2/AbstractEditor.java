package com.miratra.svngitkit.core.internal.attributes2;

import com.miratra.svngitkit.core.commit.ChangeSource;
import com.miratra.svngitkit.core.commit.EntryType;
import com.miratra.svngitkit.core.commit.NodeListener;
import com.miratra.svngitkit.core.commit.SvnNode;
import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.PathUtils;

/**
 * Tracks the current path while a two-tree walk (old tree first, new tree second) is visited and
 * sends each change to one of the abstract callbacks.
 */
public abstract class AbstractEditor implements NodeListener {

	private String currentPath;
	/**
	 * Only the last deleted directory is remembered; deleting another directory replaces it.
	 */
	private String deletedDirectory;

	protected abstract void changeDirProperties(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode);

	protected abstract void changeFileProperties(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode);

	protected abstract void addDirectory(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode);

	protected abstract void addFile(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode);

	protected abstract void deleteFile(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode);

	protected abstract void deleteDirectory(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode);

	protected abstract void replaceDirectoryWithFile(String sourcePath, String targetPath, ChangeSource entry, SvnNode oldNode, SvnNode newNode) throws GitKitException2;

	protected abstract void closeDirectory(String sourcePath, ChangeSource entry, SvnNode oldNode, SvnNode newNode);

	protected abstract void finishFileEdit(String sourcePath, ChangeSource entry, SvnNode oldNode, SvnNode newNode);

	protected abstract void abortDirectory(String sourcePath, ChangeSource entry, SvnNode oldNode, SvnNode newNode);

	public AbstractEditor(String path) {
		// A null start path becomes the empty prefix, so joined paths have no leading separator
		// from it.
		currentPath = path == null ? "" : path;
	}

	@Override
	public void onNode(ChangeSource entry) {
		SvnNode oldNode = entry.getNode(0);
		SvnNode newNode = entry.getNode(1);

		// The name comes from the new node when the old one is missing, otherwise from the old
		// node.
		String name = oldNode.isReplaced() ? newNode.getPath() : oldNode.getPath();
		// Each node extends the path by one segment, and onNodeEnd strips it again, so the calls
		// must be paired.
		currentPath = PathUtils.join(currentPath, name);

		if (isDeletion(oldNode, newNode)) {
			handleDeletion(currentPath, name, entry, oldNode, newNode);
		} else if (isAddition(oldNode, newNode)) {
			handleAddition(currentPath, name, entry, oldNode, newNode);
		} else if (isModification(oldNode, newNode)) {
			handleModification(currentPath, name, entry, oldNode, newNode);
		} else {
			// Neither side has a node here.
			abortDirectory(currentPath, entry, oldNode, newNode);
		}
	}

	@Override
	public void onNodeEnd(ChangeSource entry) {
		// The path goes back to the parent before dispatch, so the closing calls are reported with
		// the parent path.
		currentPath = PathUtils.getParent(currentPath);
		SvnNode oldNode = entry.getNode(0);
		SvnNode newNode = entry.getNode(1);
		if (isDeletion(oldNode, newNode)) {
			// NOP
		} else if (isAddition(oldNode, newNode) || isModification(oldNode, newNode)) {
			// Closing callbacks go only to nodes present in the new tree; deletions get none.
			finishNode(currentPath, entry, oldNode, newNode);
		} else {
			abortDirectory(currentPath, entry, oldNode, newNode);
		}
	}

	private void finishNode(String path, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		EntryType kind = newNode.getKind();
		// The new node's kind is used, because additions and modifications always have a new node.
		if (kind.isTree()) {
			closeDirectory(path, entry, oldNode, newNode);
		} else {
			finishFileEdit(path, entry, oldNode, newNode);
		}
	}

	private void handleDeletion(String path, String name, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		// Once a directory is deleted, later deletions below it are ignored.
		if (deletedDirectory != null && PathUtils.isAncestorPath(path, deletedDirectory, false)) {
			return;
		}
		if (oldNode.getKind().isTree()) {
			deleteDirectory(path, name, entry, oldNode, newNode);
			// Recorded after the callback, so the directory's own deletion is never skipped.
			deletedDirectory = path;
		} else {
			deleteFile(path, name, entry, oldNode, newNode);
		}
	}

	private void handleAddition(String path, String name, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		if (newNode.getKind().isTree()) {
			addDirectory(path, name, entry, oldNode, newNode);
		} else {
			addFile(path, name, entry, oldNode, newNode);
		}
	}

	private void handleModification(String path, String name, ChangeSource entry, SvnNode oldNode, SvnNode newNode) {
		EntryType oldKind = oldNode.getKind();
		EntryType newKind = newNode.getKind();

		// Nodes of the same kind class get one callback for the pair; otherwise the old node is
		// deleted and the new one added.
		if (oldKind.isTree() == newKind.isTree()) {
			if (oldKind.isTree()) {
				changeDirProperties(path, name, entry, oldNode, newNode);
			} else {
				changeFileProperties(path, name, entry, oldNode, newNode);
			}
		} else {
			// When the kind changes, for example from file to directory, the delete comes before
			// the add at the same path.
			handleDeletion(path, name, entry, oldNode, SvnNode.NULL_NODE);
			handleAddition(path, name, entry, SvnNode.NULL_NODE, newNode);
		}
	}

	private boolean isDeletion(SvnNode oldNode, SvnNode newNode) {
		// isReplaced marks the side that has no node at this path.
		return !oldNode.isReplaced() && newNode.isReplaced();
	}

	private boolean isAddition(SvnNode oldNode, SvnNode newNode) {
		return oldNode.isReplaced() && !newNode.isReplaced();
	}

	private boolean isModification(SvnNode oldNode, SvnNode newNode) {
		return !oldNode.isReplaced() && !newNode.isReplaced();
	}
}
