package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;
import com.miratra.svngitkit.core.internal.PathUtils;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Forwards every edit to the delegate with paths joined under the prefix. Opening and closing the
 * root also opens and closes each prefix directory, so the delegate sees the edit nested below the
 * prefix; a prefix directory registered through addChange is replayed (e.g. added) instead of
 * opened.
 */
public class AddedPathsEditor implements SvnEditor {
	private final String prefix;
	private final SvnEditor delegate;
	private final int dirDepth;
	private final Map changes;

	public AddedPathsEditor(SvnEditor delegate, String prefix) {
		this.delegate = delegate;
		this.prefix = prefix;
		// closeEdit closes exactly this many directories, so it must equal the number openRoot
		// opens for the prefix.
		this.dirDepth = PathUtils.countSegments(prefix);
		changes = new HashMap();
	}

	/**
	 * One change is kept per path; registering another with the same path replaces the earlier
	 * one.
	 */
	public void addChange(EditNode change) {
		changes.put(change.getPath(), change);
	}

	@Override
	public void openTarget(Branch branch, String copyFromPath, long copyFromRevision) {
		// A null copy source is passed on as null instead of being joined to the prefix.
		delegate.openTarget(branch, copyFromPath == null ? null : PathUtils.join(prefix, copyFromPath), copyFromRevision);
	}

	@Override
	public void openTarget(Branch branch, long revision) {
		delegate.openTarget(branch, revision);
	}

	@Override
	public void flush() {
		delegate.flush();
	}

	@Override
	public void skipEntry(Branch branch) {
		delegate.skipEntry(branch);
	}

	@Override
	public void targetRevision(long revision) {
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) {
		delegate.openRoot(revision);
		// open the prefix directories; a registered change replays its own directory
		for (String segment : PathUtils.segmentsFrom(prefix, 1, true)) {
			EditNode change = (EditNode) changes.get(segment);
			if (change == null) {
				delegate.openDir(segment, revision);
			} else {
				change.replay(delegate, revision);
			}
		}
	}

	@Override
	public void deleteEntry(String path, long revision) {
		delegate.deleteEntry(PathUtils.join(prefix, path), revision);
	}

	@Override
	public void absentDir(String path) {
		delegate.absentDir(PathUtils.join(prefix, path));
	}

	@Override
	public void absentFile(String path) {
		delegate.absentFile(PathUtils.join(prefix, path));
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) {
		delegate.addDir(PathUtils.join(prefix, path), copyFromPath == null ? null : PathUtils.join(prefix, copyFromPath), copyFromRevision);
	}

	@Override
	public void openDir(String path, long revision) {
		delegate.openDir(PathUtils.join(prefix, path), revision);
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
		// There is no path here to prefix; the property goes to whatever directory the delegate
		// has open.
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() {
		delegate.closeDir();
	}

	@Override
	public void addFile(String path, String copyFromPath, long copyFromRevision) {
		delegate.addFile(PathUtils.join(prefix, path), copyFromPath == null ? null : PathUtils.join(prefix, copyFromPath), copyFromRevision);
	}

	@Override
	public void openFile(String path, long revision) {
		delegate.openFile(PathUtils.join(prefix, path), revision);
	}

	@Override
	public void changeFileProperty(String path, String name, SVNPropertyValue value) {
		delegate.changeFileProperty(PathUtils.join(prefix, path), name, value);
	}

	@Override
	public void closeFile(String path, String textChecksum) {
		delegate.closeFile(PathUtils.join(prefix, path), textChecksum);
	}

	@Override
	public SVNCommitInfo closeEdit() {
		// close the directories opened for the prefix
		for (int i = 0; i < dirDepth; i++) {
			delegate.closeDir();
		}
		return delegate.closeEdit();
	}

	@Override
	public void abortEdit() {
		// Aborting does not close the prefix directories.
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(String path, String baseChecksum) {
		delegate.applyTextDelta(PathUtils.join(prefix, path), baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
		return delegate.textDeltaChunk(PathUtils.join(prefix, path), diffWindow);
	}

	@Override
	public void textDeltaEnd(String path) {
		delegate.textDeltaEnd(PathUtils.join(prefix, path));
	}

	@Override
	public void finish() {
		delegate.finish();
	}
}
