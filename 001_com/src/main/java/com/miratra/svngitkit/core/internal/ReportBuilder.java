package com.miratra.svngitkit.core.internal;

import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;

/**
 * The state an svn update or switch starts from, collected path by path. Each path is reported
 * once, with the values it was last added with; parents are reported before their children, so
 * the root "" comes first.
 */
public class ReportBuilder implements ISVNReporterBaton {

	/**
	 * The svn path comparator keeps each parent ahead of its children, which is the order the
	 * reporter is given.
	 */
	private final Map<String, ReportedPath> paths = new TreeMap<String, ReportedPath>(SVNPathUtil.PATH_COMPARATOR);
	private Logger logger;

	/**
	 * The path is present at the revision, to the given depth; with startEmpty its contents are
	 * reported as absent.
	 */
	public void addPathWithDepth(@NotNull String path, long revision, boolean startEmpty, @NotNull SVNDepth depth) {
		paths.put(path, new ReportedPath(revision, startEmpty, depth));
	}

	/**
	 * The path is present at the revision with all its contents.
	 */
	public void addPath(@NotNull String path, long revision) {
		addPathWithDepth(path, revision, false, SVNDepth.INFINITY);
	}

	/**
	 * The path is reported missing, so the update sends it whole, as it is at the update's
	 * revision.
	 */
	public void addLatestPath(@NotNull String path) {
		// Null marks the path as missing, and report turns it into deletePath. A later addPath for
		// the same path replaces the mark.
		paths.put(path, null);
	}

	/**
	 * Clears the paths but keeps the logger.
	 */
	public void reset() {
		paths.clear();
	}

	public void setLogger(@Nullable Logger logger) {
		this.logger = logger;
	}

	@Override
	public void report(ISVNReporter reporter) throws SVNException {
		for (Map.Entry<String, ReportedPath> entry : paths.entrySet()) {
			final String path = entry.getKey();
			final ReportedPath reported = entry.getValue();
			if (reported == null) {
				log("delete path \"" + path + "\"");
				reporter.deletePath(path);
			} else {
				log("set path \"" + path + "\" at r" + reported.revision + (reported.startEmpty ? " (start empty)" : "") + ", depth " + reported.depth);
				// No lock token is sent for any path.
				reporter.setPath(path, null, reported.revision, reported.depth, reported.startEmpty);
			}
		}
		// finishReport is always sent, so an empty builder reports nothing but the end.
		reporter.finishReport();
	}

	private void log(String message) {
		if (logger != null) {
			logger.debug("Report: " + message);
		}
	}

	private static final class ReportedPath {
		final long revision;
		final boolean startEmpty;
		final SVNDepth depth;

		ReportedPath(long revision, boolean startEmpty, SVNDepth depth) {
			this.revision = revision;
			this.startEmpty = startEmpty;
			this.depth = depth;
		}
	}
}
