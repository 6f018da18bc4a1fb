package com.miratra.svngitkit.core.commit;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;

/**
 * Reporter of the svn status a RemoteStatusCheck runs: the whole tree as at revision 1 and
 * start-empty, so the server sends every directory with its properties.
 */
class StatusHandler implements ISVNReporterBaton {
	private final RemoteStatusCheck operation;

	StatusHandler(RemoteStatusCheck operation) {
		this.operation = operation;
	}

	@Override
	public void report(ISVNReporter reporter) throws SVNException {
		reporter.setPath("", null, 1, SVNDepth.INFINITY, true);
		reporter.finishReport();
	}
}
