/*
 * Gives every DeltaEditor callback an empty body, so a subclass overrides only the steps it
 * handles and inherits a do-nothing version of the rest. The DeltaEditor defaults that forward to
 * bindCopy, bindPath, start, bind and finish do nothing here as well, unless a subclass overrides
 * those five. The two callbacks that return a value, closeEdit and textDeltaChunk, return null.
 */
package com.miratra.svngitkit.core.internal.filter;

import java.io.OutputStream;

import com.miratra.svngitkit.core.fetch.BranchBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * No-op base implementation of edit callbacks.
 */

public abstract class AbstractEditor implements DeltaEditor {

	public void openRoot(long targetRevision) {
		// noop.
	}

	public void absentDir(@NotNull String directoryPath) {
		// noop.
	}

	public void absentFile(@NotNull String filePath) {
		// noop.
	}

	public void abortEdit() {
		// noop
	}

	/**
	 * Left empty here; AbstractNodeEditor overrides both binding callbacks to look up its node and
	 * copy source.
	 */
	public void bindCopy(@NotNull BranchBinding source, @Nullable String sourcePath, final long sourceRevision) {
		// noop.
	}

	public void bindPath(@NotNull BranchBinding source, final long sourceRevision) {
		// noop.
	}

	@Override
	public void start() {
		// noop
	}

	public void bind(@NotNull final BranchBinding source) {
		// noop
	}

	@Override
	public void targetRevision(long targetRevision) {
		// noop
	}

	@Override
	public void deleteEntry(@NotNull String path, final long rev) {
		// noop
	}

	@Override
	public void addDir(@NotNull String path, @Nullable String copyPath, final long rev) {
		// noop
	}

	@Override
	public void openDir(@NotNull String path, final long rev) {
		// noop
	}

	@Override
	public void changeDirProperty(@NotNull String path, SVNPropertyValue value) {
	}

	@Override
	public void closeDir() {
		// noop
	}

	@Override
	public void addFile(@NotNull String path, @Nullable String copyPath, final long rev) {
		// noop
	}

	@Override
	public void openFile(@NotNull String path, final long rev) {
		// noop
	}

	@Override
	public void changeFileProperty(@NotNull String path, @NotNull String name, SVNPropertyValue value) {
		// noop
	}

	@Override
	public void closeFile(@NotNull String path, @Nullable String checksum) {
		// noop
	}

	@Override
	public SVNCommitInfo closeEdit() {
		// No commit info is produced, so a caller of closeEdit on an editor that keeps this
		// version gets null and must not dereference it.
		return null;
	}

	@Override
	public void applyTextDelta(@NotNull String path, @Nullable String baseChecksum) {
		// noop
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String path, @NotNull SVNDiffWindow diffWindow) {
		// Returns null rather than a stream, so a caller that writes delta data must check for
		// null or use a subclass that supplies an OutputStream.
		return null;
	}

	@Override
	public void textDeltaEnd(@NotNull String path) {
		// noop
	}

	@Override
	public void finish() {
		// noop
	}
}
