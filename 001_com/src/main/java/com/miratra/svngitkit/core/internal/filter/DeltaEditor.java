/*
 * Declares the callbacks an editor receives for a revision's tree changes: binding a branch,
 * opening, adding, closing and deleting directories and files, property changes, text deltas, and
 * closing or aborting the edit. The default methods add further names, each passing its arguments
 * unchanged to one of five abstract callbacks: bindCopy, bindPath, start, bind or finish. None of
 * these defaults calls another default, so supplying the five abstract methods is enough to make
 * every alias work.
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
 * Delta editor callbacks used by filters.
 */

public interface DeltaEditor {
	/**
	 * Takes a nullable copy path with its revision; bindPath below is the same step with no copy
	 * path.
	 */
	void bindCopy(@NotNull BranchBinding binding, @Nullable String copyPath, long copyRevision);

	void bindPath(@NotNull BranchBinding binding, long copyRevision);

	void start();

	void bind(@NotNull BranchBinding binding);

	void targetRevision(long targetRevision);

	void openRoot(long targetRevision);

	void deleteEntry(@NotNull String path, long targetRevision);

	void absentDir(@NotNull String directoryPath);

	void absentFile(@NotNull String filePath);

	void addDir(@NotNull String directoryPath, @Nullable String copyFromPath, long copyFromRevision);

	void openDir(@NotNull String directoryPath, long baseRevision);

	void changeDirProperty(@NotNull String propertyName, @Nullable SVNPropertyValue value);

	void closeDir();

	void addFile(@NotNull String filePath, @Nullable String copyFromPath, long copyFromRevision);

	void openFile(@NotNull String filePath, long baseRevision);

	void changeFileProperty(@NotNull String filePath, @NotNull String propertyName, @Nullable SVNPropertyValue value);

	void closeFile(@NotNull String filePath, @Nullable String textChecksum);

	SVNCommitInfo closeEdit();

	void abortEdit();

	void applyTextDelta(@NotNull String filePath, @Nullable String baseChecksum);

	OutputStream textDeltaChunk(@NotNull String filePath, @NotNull SVNDiffWindow diffWindow);

	void textDeltaEnd(@NotNull String filePath);

	void finish();

	// The five binding callbacks above under the other names the editors use:

	default void copyPath(@NotNull BranchBinding binding, @Nullable String copyPath, long copyRevision) {
		// copyPath, addBranch, addEntry, addRevisionRef and beginRevision all land in bindCopy
		// with the same arguments, so overriding bindCopy alone covers all five.
		bindCopy(binding, copyPath, copyRevision);
	}

	default void addBranch(@NotNull BranchBinding binding, @Nullable String copyPath, long copyRevision) {
		bindCopy(binding, copyPath, copyRevision);
	}

	default void addEntry(@NotNull BranchBinding binding, @Nullable String copyPath, long copyRevision) {
		bindCopy(binding, copyPath, copyRevision);
	}

	default void addRevisionRef(@NotNull BranchBinding binding, @Nullable String copyPath, long copyRevision) {
		bindCopy(binding, copyPath, copyRevision);
	}

	default void beginRevision(@NotNull BranchBinding binding, @Nullable String copyPath, long copyRevision) {
		bindCopy(binding, copyPath, copyRevision);
	}

	default void openPath(@NotNull BranchBinding binding, long copyRevision) {
		// openPath, openBranch, openEntry, openRevisionRef and openRevision all forward to
		// bindPath.
		bindPath(binding, copyRevision);
	}

	default void openBranch(@NotNull BranchBinding binding, long copyRevision) {
		bindPath(binding, copyRevision);
	}

	default void openEntry(@NotNull BranchBinding binding, long copyRevision) {
		bindPath(binding, copyRevision);
	}

	default void openRevisionRef(@NotNull BranchBinding binding, long copyRevision) {
		bindPath(binding, copyRevision);
	}

	default void openRevision(@NotNull BranchBinding binding, long copyRevision) {
		bindPath(binding, copyRevision);
	}

	default void flushPending() {
		// flushPending, closeBranch, finishRoot, commit and finishRevision all run start, not
		// finish.
		start();
	}

	default void closeBranch() {
		start();
	}

	default void finishRoot() {
		start();
	}

	default void commit() {
		start();
	}

	default void finishRevision() {
		start();
	}

	default void closePath(@NotNull BranchBinding binding) {
		// closePath, deleteBranch, setLocation, closeRevisionRef and closeRevision all pass the
		// binding to bind.
		bind(binding);
	}

	default void deleteBranch(@NotNull BranchBinding binding) {
		bind(binding);
	}

	default void setLocation(@NotNull BranchBinding binding) {
		bind(binding);
	}

	default void closeRevisionRef(@NotNull BranchBinding binding) {
		bind(binding);
	}

	default void closeRevision(@NotNull BranchBinding binding) {
		bind(binding);
	}

	default void close() {
		// close, closeSession, finishEdit, flush and releaseBuffer all run finish.
		finish();
	}

	default void closeSession() {
		finish();
	}

	default void finishEdit() {
		finish();
	}

	default void flush() {
		finish();
	}

	default void releaseBuffer() {
		finish();
	}
}
