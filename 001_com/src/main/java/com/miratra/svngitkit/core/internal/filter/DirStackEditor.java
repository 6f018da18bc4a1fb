/*
 * Wraps a DeltaEditor and sends the delegate's directory closes itself, driven by the path of each
 * addDir or openDir. currentDir remembers the last directory entered, and closeStaleDirs closes
 * every level of it that the next path does not share. closeEdit closes what is left by the same
 * rule against the empty path. openRoot must run first, because it turns currentDir from null into
 * the empty string. Other calls pass straight through, and the bind calls map to the delegate's
 * openPath, copyPath and closeSession.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.fetch.BranchBinding;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class DirStackEditor
		implements DeltaEditor {

	private final DeltaEditor delegate;
	/**
	 * Null until openRoot. After that it holds the path of the latest addDir or openDir, or the
	 * empty string for the root.
	 */
	private String currentDir;

	public DirStackEditor(DeltaEditor delegate) {
		this.delegate = delegate;
	}

	@Override
	public void targetRevision(long revision) {
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) {
		delegate.openRoot(revision);
		currentDir = "";
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision) {
		delegate.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(@NotNull String path) {
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(@NotNull String path) {
		delegate.absentFile(path);
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) {
		closeStaleDirs(path);
		delegate.addDir(path, copyFromPath, copyFromRevision);
		currentDir = path;
	}

	@Override
	public void openDir(@NotNull String path, long revision) {
		closeStaleDirs(path);
		delegate.openDir(path, revision);
		currentDir = path;
	}

	@Override
	public void changeDirProperty(@NotNull String path, SVNPropertyValue value) {
		delegate.changeDirProperty(path, value);
	}

	@Override
	public void closeDir() {
		delegate.closeDir();
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyFromPath, long copyFromRevision) {
		delegate.addFile(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openFile(@NotNull String path, long revision) {
		delegate.openFile(path, revision);
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String name, SVNPropertyValue value) {
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String textChecksum) {
		delegate.closeFile(path, textChecksum);
	}

	@Override
	public SVNCommitInfo closeEdit() {
		// Checking against the empty path closes the levels of currentDir that it does not share
		// with the root, before the edit itself ends.
		closeStaleDirs("");
		return delegate.closeEdit();
	}

	@Override
	public void abortEdit() {
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(@NotNull String path, String baseChecksum) {
		delegate.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow window) {
		return delegate.textDeltaChunk(path, window);
	}

	@Override
	public void textDeltaEnd(@NotNull String path) {
		delegate.textDeltaEnd(path);
	}

	@Override
	public void finish() {
		delegate.closeSession();
	}

	@Override
	public void bindPath(@NotNull BranchBinding binding, long revision) {
		this.delegate.openPath(binding, revision);
	}

	@Override
	public void bindCopy(@NotNull BranchBinding binding, @Nullable String copyFromPath, long copyFromRevision) {
		this.delegate.copyPath(binding, copyFromPath, copyFromRevision);
	}

	@Override
	public void start() {

	}

	/**
	 * Closing a bound branch is not supported here: any call throws UnsupportedOperationException.
	 */
	@Override
	public void bind(@NotNull BranchBinding binding) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A path strictly below currentDir needs no closes. The '/' check keeps a longer sibling name
	 * from counting as a child: with currentDir 'a', the path 'a/b' returns at once, while 'ab'
	 * fails because the character after 'a' is 'b'. Otherwise one closeDir goes out for each
	 * segment of currentDir beyond those it shares with path.
	 */
	protected void closeStaleDirs(String path) {
		int pathLength = path.length();
		int currentLength = currentDir.length();
		if (pathLength > currentLength && path.charAt(currentLength) == '/' && path.substring(0, currentLength).equals(
				currentDir)) {
			return;
		}

		// Example: if countCommonSegments gives 1 for 'a/b/c' and 'a/d', and countSegments gives 3
		// for 'a/b/c', then two closeDir calls go out before 'a/d' is forwarded.
		int common = PathUtils.countCommonSegments(currentDir, path);
		int currentSegments = PathUtils.countSegments(currentDir);
		for (int i = 0; i < currentSegments - common; i++) {
			delegate.closeDir();
		}
	}
}
