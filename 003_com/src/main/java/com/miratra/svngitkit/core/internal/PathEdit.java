/*
 * One step of a Subversion state report: set a path at a revision, link a path to another URL, or
 * delete a path. Depth starts at infinity and empty at false until the setters change them. report
 * then replays the step onto an ISVNReporter, and toString renders it as readable text.
 */
package com.miratra.svngitkit.core.internal;

import lombok.SneakyThrows;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNReporter;

class PathEdit {
	private final PathEditType type;
	private final long revision;
	private final String path;
	private final String linkPath;
	private boolean empty;
	private SVNDepth depth;

	PathEdit(PathEditType type, String path, long revision) {
		this(type, path, revision, null);
	}

	PathEdit(PathEditType type, String path, long revision, String linkPath) {
		this.type = type;
		this.revision = revision;
		this.path = path;
		this.linkPath = linkPath;
		empty = false;
		depth = SVNDepth.INFINITY;
	}

	public long getRevision() {
		return revision;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public void setDepth(SVNDepth depth) {
		this.depth = depth;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(type);
		result.append(" '");
		result.append(path);
		result.append("' ");
		// Delete steps show only their type and path, matching report, which passes nothing else
		// for them.
		if (type != PathEditType.DELETE_PATH) {
			result.append(revision);
			result.append((linkPath != null ? " '" + linkPath + "'" : ""));
			result.append(" ");
			result.append(empty ? "empty" : "not empty");
			result.append(" depth=");
			result.append(depth);
		}
		return result.toString();
	}

	/**
	 * SneakyThrows lets SVNException from the reporter or from appendPath leave without a throws
	 * clause.
	 */
	@SneakyThrows
	public void report(SVNURL url, ISVNReporter reporter) {
		String realPath = path;
		switch (type) {
			case SET_PATH:
				// The null argument is the lock token, so no lock is reported for the path.
				reporter.setPath(realPath, null, revision, depth, empty);
				break;
			case LINK_PATH:
				// linkPath is appended to the given base URL as not yet URI-encoded, e.g. base
				// .../repo and 'branches/b' give .../repo/branches/b.
				SVNURL link = url.appendPath(linkPath, false);
				reporter.linkPath(link, realPath, null, revision, depth, empty);
				break;
			case DELETE_PATH:
				reporter.deletePath(realPath);
				break;
		}
	}
}
