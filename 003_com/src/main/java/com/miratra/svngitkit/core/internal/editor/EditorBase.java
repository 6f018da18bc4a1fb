package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Base of the editors that only handle some events: every callback does nothing, so subclasses
 * override only the events they need.
 */
public abstract class EditorBase implements SvnEditor {

	/**
	 * Both openTarget overloads ignore the call, so a subclass that needs the target must override
	 * the one its caller uses.
	 */
	@Override
	public void openTarget(Branch branch, String host, long revision) {
		// noop
	}

	@Override
	public void openTarget(Branch branch, long revision) {
		// noop
	}

	@Override
	public void flush() {
		// noop
	}

	@Override
	public void skipEntry(Branch branch) {
		// noop
	}

	@Override
	public void targetRevision(long revision) {
		// noop
	}

	@Override
	public void openRoot(long revision) {
		// noop
	}

	@Override
	public void deleteEntry(String path, long revision) {
		// noop
	}

	@Override
	public void absentDir(String path) {
		// noop
	}

	@Override
	public void absentFile(String path) {
		// noop
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) {
		// noop
	}

	@Override
	public void openDir(String path, long revision) {
		// noop
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
		// noop
	}

	@Override
	public void closeDir() {
		// noop
	}

	@Override
	public void addFile(String path, String copyFromPath, long copyFromRevision) {
		// noop
	}

	@Override
	public void openFile(String path, long revision) {
		// noop
	}

	@Override
	public void changeFileProperty(String path, String name, SVNPropertyValue value) {
		// noop
	}

	@Override
	public void closeFile(String path, String textChecksum) {
		// noop
	}

	/**
	 * Returns null: these editors produce no commit info.
	 */
	@Override
	public SVNCommitInfo closeEdit() {
		return null;
	}

	/**
	 * This base holds no state, so aborting has nothing to roll back.
	 */
	@Override
	public void abortEdit() {
		// noop
	}

	@Override
	public void applyTextDelta(String path, String baseChecksum) {
		// noop
	}

	/**
	 * Returns null: the delta is not consumed.
	 */
	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
		// No stream is handed out, so nothing is written for this window and there is nothing to
		// close.
		return null;
	}

	@Override
	public void textDeltaEnd(String path) {
		// noop
	}

	@Override
	public void finish() {
		// noop
	}
}
