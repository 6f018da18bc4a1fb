/*
 * Logs each delta editor call at trace level with its arguments, then forwards the call to the
 * wrapped editor and returns its result. The branch calls are logged and forwarded under other
 * names: bindCopy as addBranch, bindPath as openBranch, start as closeBranch and bind as
 * deleteBranch. finish forwards to close without logging.
 */
package com.miratra.svngitkit.core.internal.filter;

import com.miratra.svngitkit.core.internal.Logger;
import com.miratra.svngitkit.core.fetch.BranchBinding;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class TracingEditor implements DeltaEditor {
	final DeltaEditor delegate;
	final Logger log;

	public TracingEditor(DeltaEditor delegate, Logger log) {
		this.log = log;
		this.delegate = delegate;
	}

	@Override
	public void bindCopy(@NotNull BranchBinding branch,
			@Nullable String parentPath,
			long parentIndex) {
		log("addBranch", branch, parentPath, parentIndex);
		delegate.addBranch(branch, parentPath, parentIndex);
	}

	@Override
	public void bindPath(@NotNull BranchBinding branch,
			long baseRevision) {
		log("openBranch", branch, baseRevision);
		delegate.openBranch(branch, baseRevision);
	}

	@Override
	public void start() {
		log("closeBranch");
		delegate.closeBranch();
	}

	@Override
	public void bind(@NotNull BranchBinding branch) {
		// Only the label is logged here; the branch is not written out.
		log("deleteBranch");
		delegate.deleteBranch(branch);
	}

	@Override
	public void targetRevision(long targetRevision) {
		log("targetRevision", targetRevision);
		delegate.targetRevision(targetRevision);
	}

	@Override
	public void openRoot(long revision) {
		log("openRoot", revision);
		delegate.openRoot(revision);
	}

	@Override
	public void deleteEntry(@NotNull String path, long revision) {
		log("deleteEntry", path, revision);
		delegate.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(@NotNull String path) {
		log("absentDir", path);
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(@NotNull String path) {
		log("absentFile", path);
		delegate.absentFile(path);
	}

	@Override
	public void addDir(@NotNull String dirPath, @Nullable String srcPath, long srcRev) {
		log("addDir", dirPath, srcPath, srcRev);
		delegate.addDir(dirPath, srcPath, srcRev);
	}

	@Override
	public void openDir(@NotNull String dirPath, long revision) {
		log("openDir", dirPath, revision);
		delegate.openDir(dirPath, revision);
	}

	@Override
	public void changeDirProperty(@NotNull String name, @Nullable SVNPropertyValue value) {
		log("changeDirProperty", name, value);
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() {
		log("closeDir");
		delegate.closeDir();
	}

	@Override
	public void addFile(@NotNull String filePath, @Nullable String srcPath, long srcRev) {
		log("addFile", filePath, srcPath, srcRev);
		delegate.addFile(filePath, srcPath, srcRev);
	}

	@Override
	public void openFile(@NotNull String filePath, long revision) {
		log("openFile", filePath, revision);
		delegate.openFile(filePath, revision);
	}

	@Override
	public void changeFileProperty(@NotNull String filePath, @NotNull String name,
			@Nullable SVNPropertyValue value) {
		log("changeFileProperty", filePath, name, value);
		delegate.changeFileProperty(filePath, name, value);
	}

	@Override
	public void closeFile(@NotNull String filePath, @Nullable String textChecksum) {
		log("closeFile", filePath, textChecksum);
		delegate.closeFile(filePath, textChecksum);
	}

	@Override
	public SVNCommitInfo closeEdit() {
		log("closeEdit");
		return delegate.closeEdit();
	}

	@Override
	public void abortEdit() {
		log("abortEdit");
		delegate.abortEdit();
	}

	@Override
	public void applyTextDelta(@NotNull String filePath, @Nullable String baseChecksum) {
		log("applyTextDelta", filePath, baseChecksum);
		delegate.applyTextDelta(filePath, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(@NotNull String filePath, @NotNull SVNDiffWindow diffWindow) {
		// The diff window is left out of the log, and the delegate's stream is returned unchanged.
		log("textDeltaChunk", filePath);
		return delegate.textDeltaChunk(filePath, diffWindow);
	}

	@Override
	public void textDeltaEnd(@NotNull String filePath) {
		log("textDeltaEnd", filePath);
		delegate.textDeltaEnd(filePath);
	}

	@Override
	public void finish() {
		delegate.close();
	}

	private void log(Object... args) {
		String message = format(args);
		log.trace(message);
	}

	@NotNull
	private static String format(Object[] args) {
		// Without this guard an empty array would leave the builder empty, and deleting the
		// trailing space would throw.
		if (args == null || args.length == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (Object arg : args) {
			if (arg == null) {
				sb.append("null");
			} else if (arg instanceof String) {
				sb.append('"').append(arg).append('"');
			} else {
				sb.append(arg.toString());
			}
			sb.append(' ');
		}
		// Removes the space added after the last argument.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
}
