package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Adapts an svn editor to the SvnEditor interface; branch-level calls are either expanded into
 * directory opens or dropped.
 */
public class RawEditor implements SvnEditor {

	private final ISVNEditor delegate;

	public RawEditor(ISVNEditor delegate) {
		this.delegate = delegate;
	}

	@Override
	public void openTarget(Branch branch, String copyFromPath, long copyFromRevision) {
		// not forwarded to the svn editor
	}

	/**
	 * Opens every parent directory of the branch path, then the branch directory itself, so "a/b"
	 * becomes openDir("a") followed by openDir("a/b").
	 */
	@Override
	public void openTarget(Branch branch, long revision) {
		String path = branch.getPath();
		// Starts at 1 so that a leading '/' never produces an empty parent path.
		for (int i = 1; i < path.length(); i++) {
			if (path.charAt(i) == '/') {
				openDir(path.substring(0, i), revision);
			}
		}
		openDir(path, revision);
	}

	@Override
	public void flush() {
	}

	/**
	 * Nothing is closed here, so the directories opened by openTarget stay open on the delegate.
	 */
	@Override
	public void skipEntry(Branch branch) {
	}

	@Override
	public void targetRevision(long revision) {
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) {
		delegate.openRoot(revision);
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
		delegate.addDir(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openDir(String path, long revision) {
		delegate.openDir(path, revision);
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
	}

	public ISVNEditor getDelegate() {
		return delegate;
	}
}
