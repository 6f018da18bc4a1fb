/*
 * Base class that sends every call unchanged to a DeltaEditor delegate and keeps no state of its
 * own. It covers the delegate-side branch calls copyPath, openPath, flushPending and closePath,
 * plus the directory, file, property and text-delta calls. A subclass overrides only the calls it
 * needs to change and inherits plain forwarding for the rest. It does not itself implement
 * DeltaEditor.
 */
package com.miratra.svngitkit.core.internal.filter;

import java.io.OutputStream;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class ForwardingEditor {

	/**
	 * Target of every call. A null delegate fails with NullPointerException on the first forwarded
	 * call, not at construction.
	 */
	private final DeltaEditor delegate;

	public ForwardingEditor(DeltaEditor delegate) {
		this.delegate = delegate;
	}

	/**
	 * The copy source and revision go on exactly as given, with no check on either.
	 */
	public void copyPath(BranchBinding binding, String copyFromPath, long copyFromRevision) {
		this.delegate.copyPath(binding, copyFromPath, copyFromRevision);
	}

	public void openPath(BranchBinding binding, long revision) {
		this.delegate.openPath(binding, revision);
	}

	public void flushPending() {
		delegate.flushPending();
	}

	public void closePath(BranchBinding binding) {
		this.delegate.closePath(binding);
	}

	public void targetRevision(long revision) {
		delegate.targetRevision(revision);
	}

	public void openRoot(long revision) {
		delegate.openRoot(revision);
	}

	public void deleteEntry(String path, long revision) {
		delegate.deleteEntry(path, revision);
	}

	public void absentDir(String path) {
		delegate.absentDir(path);
	}

	public void absentFile(String path) {
		delegate.absentFile(path);
	}

	public void addDir(String path, String copyFromPath, long copyFromRevision) {
		delegate.addDir(path, copyFromPath, copyFromRevision);
	}

	public void openDir(String path, long revision) {
		delegate.openDir(path, revision);
	}

	public void changeDirProperty(String path, SVNPropertyValue value) {
		delegate.changeDirProperty(path, value);
	}

	public void closeDir() {
		delegate.closeDir();
	}

	public void addFile(String path, String copyFromPath, long copyFromRevision) {
		delegate.addFile(path, copyFromPath, copyFromRevision);
	}

	public void openFile(String path, long revision) {
		delegate.openFile(path, revision);
	}

	public void changeFileProperty(String path, String name, SVNPropertyValue value) {
		delegate.changeFileProperty(path, name, value);
	}

	public void closeFile(String path, String textChecksum) {
		delegate.closeFile(path, textChecksum);
	}

	public SVNCommitInfo closeEdit() {
		return delegate.closeEdit();
	}

	public void abortEdit() {
		delegate.abortEdit();
	}

	public void applyTextDelta(String path, String baseChecksum) {
		delegate.applyTextDelta(path, baseChecksum);
	}

	/**
	 * Returns the delegate's stream as it is, null included, so writes to it go straight to the
	 * delegate.
	 */
	public OutputStream textDeltaChunk(String path, SVNDiffWindow window) {
		return delegate.textDeltaChunk(path, window);
	}

	public void textDeltaEnd(String path) {
		delegate.textDeltaEnd(path);
	}
}
