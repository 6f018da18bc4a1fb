/*
 * Decorates another editor so that each editor call is logged at debug level as an operation name
 * and its arguments before being forwarded unchanged. Branch-level calls are logged under their
 * own names: openTarget with a path as addBranch, openTarget without one as openBranch, flush as
 * closeBranch and skipEntry as deleteBranch. finish is forwarded without a log line.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.commit.Branch;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class LoggingEditor implements SvnEditor {

	final SvnEditor delegate;

	final com.miratra.svngitkit.core.internal.Logger logger;

	public LoggingEditor(SvnEditor delegate, com.miratra.svngitkit.core.internal.Logger logger) {
		this.logger = logger;
		this.delegate = delegate;
	}

	/**
	 * The logged name differs from the method name so that branch operations stand out from
	 * directory operations in the log.
	 */
	@Override
	public void openTarget(Branch branch, String path, long revision) {
		log("addBranch", branch, path, revision);
		delegate.openTarget(branch, path, revision);
	}

	@Override
	public void openTarget(Branch branch, long revision) {
		log("openBranch", branch, revision);
		delegate.openTarget(branch, revision);
	}

	@Override
	public void flush() {
		log("closeBranch");
		delegate.flush();
	}

	@Override
	public void skipEntry(Branch branch) {
		// Only the operation name is logged; the branch is not included.
		log("deleteBranch");
		delegate.skipEntry(branch);
	}

	@Override
	public void targetRevision(long revision) {
		log("targetRevision", revision);
		delegate.targetRevision(revision);
	}

	@Override
	public void openRoot(long revision) {
		log("openRoot", revision);
		delegate.openRoot(revision);
	}

	@Override
	public void deleteEntry(String path, long revision) {
		log("deleteEntry", path, revision);
		delegate.deleteEntry(path, revision);
	}

	@Override
	public void absentDir(String path) {
		log("absentDir", path);
		delegate.absentDir(path);
	}

	@Override
	public void absentFile(String path) {
		log("absentFile", path);
		delegate.absentFile(path);
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) {
		log("addDir", path, copyFromPath, copyFromRevision);
		delegate.addDir(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openDir(String path, long revision) {
		log("openDir", path, revision);
		delegate.openDir(path, revision);
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
		log("changeDirProperty", name, value);
		delegate.changeDirProperty(name, value);
	}

	@Override
	public void closeDir() {
		log("closeDir");
		delegate.closeDir();
	}

	@Override
	public void addFile(String path, String copyFromPath, long copyFromRevision) {
		log("addFile", path, copyFromPath, copyFromRevision);
		delegate.addFile(path, copyFromPath, copyFromRevision);
	}

	@Override
	public void openFile(String path, long revision) {
		log("openFile", path, revision);
		delegate.openFile(path, revision);
	}

	@Override
	public void changeFileProperty(String path, String name, SVNPropertyValue value) {
		log("changeFileProperty", path, name, value);
		delegate.changeFileProperty(path, name, value);
	}

	@Override
	public void closeFile(String path, String textChecksum) {
		log("closeFile", path, textChecksum);
		delegate.closeFile(path, textChecksum);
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
	public void applyTextDelta(String path, String baseChecksum) {
		log("applyTextDelta", path, baseChecksum);
		delegate.applyTextDelta(path, baseChecksum);
	}

	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
		// Only the path is logged; the diff window is left out of the message.
		log("textDeltaChunk", path);
		return delegate.textDeltaChunk(path, diffWindow);
	}

	@Override
	public void textDeltaEnd(String path) {
		log("textDeltaEnd", path);
		delegate.textDeltaEnd(path);
	}

	/**
	 * Forwarded without logging.
	 */
	@Override
	public void finish() {
		delegate.finish();
	}

	/**
	 * Every call builds the formatted message before the logger decides whether debug output is
	 * enabled.
	 */
	private void log(Object... args) {
		logger.debug(formatArgs(args));
	}

	/**
	 * Quotes strings, writes null as the word null and uses toString for everything else,
	 * separated by single spaces. For example, ("openDir", "trunk", 5) becomes "openDir" "trunk" 5
	 * with the first two words in double quotes.
	 */
	private static String formatArgs(Object[] args) {
		// A null or empty argument array yields the empty string, which also keeps the
		// trailing-space removal below from running on an empty builder.
		if (args == null || args.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; ++i) {
			Object arg = args[i];
			if (arg == null) {
				sb.append("null");
			} else if (arg instanceof String) {
				sb.append('\"').append(arg).append('\"');
			} else {
				sb.append(arg.toString());
			}
			sb.append(' ');
		}
		// Drops the space appended after the last argument.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
}
