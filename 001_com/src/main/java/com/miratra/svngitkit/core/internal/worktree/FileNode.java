/*
 * Exposes a file or directory on disk as a TreeNode whose path is only the last name segment, so
 * callers keep the parent location themselves, as DirectoryWalker does by joining its own path.
 * Executable, missing and copy-from are fixed at false, false and null, and both property maps are
 * EMPTY_PROPERTIES.
 */
package com.miratra.svngitkit.core.internal.worktree;

import com.miratra.svngitkit.core.fetch.CommitId;
import com.miratra.svngitkit.core.fetch.NodeKind;
import com.miratra.svngitkit.core.fetch.TreeNode;
import com.miratra.svngitkit.core.internal.eol.PropertyStore;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Tree node backed by a file on disk; all modifications are ignored.
 */
public class FileNode implements TreeNode {

	private final File file;

	public FileNode(File file) {
		this.file = file;
	}

	@Override
	public String getPath() {
		// Only the last segment: a file at w/src/Main.java gives Main.java.
		return file.getName();
	}

	@Override
	public CommitId getCopyFrom() {
		return null;
	}

	@Override
	public boolean isExecutable() {
		return false;
	}

	@Override
	@NotNull
	public NodeKind getKind() {
		// Read from disk on each call; a path that no longer exists reports FILE.
		return file.isDirectory() ? NodeKind.TREE : NodeKind.FILE;
	}

	@Override
	public boolean isMissing() {
		return false;
	}

	@Override
	@NotNull
	public Map<String, SVNPropertyValue> getProperties() {
		return EMPTY_PROPERTIES;
	}

	@Override
	@NotNull
	public Map<String, SVNPropertyValue> getPendingProperties() {
		return EMPTY_PROPERTIES;
	}

	@Override
	public void setHunks(@NotNull List<PropertyStore> hunks) {

	}

	@Override
	public void setPath(String path) {

	}

	@Override
	public void setExecutable(boolean executable) {

	}

	@Override
	public void setKind(NodeKind kind) {

	}

	@Override
	public void setCopyFrom(@Nullable CommitId commitId) {

	}

	@Override
	public void setProperty(@NotNull String name, @Nullable SVNPropertyValue value) {

	}

	@Override
	public TreeNode copy() {
		// Returns the same instance, which works because no setter changes state.
		return this;
	}
}
