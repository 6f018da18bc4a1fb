/*
 * Wraps another editor and tracks the directory most recently added or opened. When a later addDir
 * or openDir lands outside that directory, it sends the delegate the closeDir calls needed to
 * leave it, and closeEdit closes whatever is still open. openRoot must come first, because it sets
 * the tracked directory that closeDirsOutside reads.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class DirTrackingEditor implements SvnEditor {

	private final SvnEditor delegate;

	/**
	 * Path of the last added or opened directory. Explicit closeDir calls are forwarded but do not
	 * change it.
	 */
	private String currentDir;

	public DirTrackingEditor(SvnEditor delegate) {
		this.delegate = delegate;
	}

	@Override
	public void targetRevision(long revision) {
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) {
		delegate.openRoot(revision);
		// The root is the empty path, so the first addDir or openDir closes nothing.
		currentDir = "";
	}

	@Override
	public void deleteEntry(String path, long revision) {
		delegate.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(String path) {
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(String path) {
		delegate.absentFile(path);
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) {
		closeDirsOutside(path);
		delegate.addDir(path, copyFromPath, copyFromRevision);
		currentDir = path;
	}

	@Override
	public void openDir(String path, long revision) {
		closeDirsOutside(path);
		delegate.openDir(path, revision);
		currentDir = path;
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() {
		delegate.closeDir();
	}

	@Override
	public void addFile(String path, String copyFromPath, long copyFromRevision) {
		delegate.addFile(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openFile(String path, long revision) {
		delegate.openFile(path, revision);
	}

	@Override
	public void changeFileProperty(String path, String name, SVNPropertyValue value) {
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(String path, String textChecksum) {
		delegate.closeFile(path, textChecksum);
	}

	@Override
	public SVNCommitInfo closeEdit() {
		// Closing against the empty path unwinds every directory still open before the edit ends.
		closeDirsOutside("");
		return delegate.closeEdit();
	}

	@Override
	public void abortEdit() {
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(String path, String baseChecksum) {
		delegate.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
		return delegate.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(String path) {
		delegate.textDeltaEnd(path);
	}

	@Override
	public void finish() {
		delegate.finish();
	}

	@Override
	public void openTarget(com.miratra.svngitkit.core.commit.Branch branch, long localRevision) {
		delegate.openTarget(branch, localRevision);
	}

	@Override
	public void openTarget(com.miratra.svngitkit.core.commit.Branch branch, String localPath,
			long localRevision) {
		delegate.openTarget(branch, localPath, localRevision);
	}

	/**
	 * Not forwarded; this wrapper never flushes the delegate.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void skipEntry(com.miratra.svngitkit.core.commit.Branch branch) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Closes the directories that are left when moving from the current directory to the given path,
	 * unless the path lies below the current directory.
	 */
	protected void closeDirsOutside(String path) {
		int pathLen = path.length();
		int currentDirLen = currentDir.length();
		// A path strictly below the current directory needs no closes. For example, current "a/b"
		// and path "a/b/c" returns here, while "a/bc" fails the slash check and falls through.
		if (pathLen > currentDirLen
				&& path.charAt(currentDirLen) == '/'
				&& path.substring(0, currentDirLen).equals(currentDir)) {
			return;
		}
		// Each segment of the current directory beyond the shared prefix gets one closeDir. If
		// countCommonSegments gives 1 and countSegments gives 3, two closes are sent.
		int commonDepth = PathUtils.countCommonSegments(currentDir, path);
		int dirDepth = PathUtils.countSegments(currentDir);
		for (int i = 0; i < dirDepth - commonDepth; i++) {
			delegate.closeDir();
		}
	}
}
