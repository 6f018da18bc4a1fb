/*
 * Rewrites .gitignore files from the svn:ignore properties of the SVN branch behind HEAD. It walks
 * HEAD's commit history to find the remote, branch and fetched revision, then opens a session for
 * that branch. It then runs an SVN status report whose edits go to an IgnoreFileWriter wrapped in
 * an ErrorTrappingEditor.
 */
package com.miratra.svngitkit.core.fetch;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.CommitHistory;
import com.miratra.svngitkit.core.internal.GitSvnRepository;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RemoteInfo;
import com.miratra.svngitkit.core.internal.filter.ErrorTrappingEditor;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.SVNRepository;

public class StatusOperation extends BaseEditor {
	private final Ref2 head = Ref2.head;

	public StatusOperation(GitSvnRepository context) {
		super(context);
	}

	@Override
	public void finishImpl(CommitOption option) {
		CommitId headCommitId = context.requireCommitId(head);

		CommitHistory history = context.getHistory(headCommitId);
		history.resolveHead();
		// Without a head commit in the history there is no remote to query, so the operation stops
		// here.
		if (history.hasNoHeadCommit()) throw new GitKitException2("Impossible to detect remote by given ref" + head);

		RemoteInfo remote = history.requireRemote();
		SVNRepository neg = context.getFetchState(remote).openRepository(history.getBranch(), true);
		long fetchedRevision = history.getRevisionNumber();
		final ErrorTrappingEditor editor = new ErrorTrappingEditor(new IgnoreFileWriter(context));
		try {
			neg.status(fetchedRevision, "", SVNDepth.INFINITY, new ISVNReporterBaton() {
				@Override
				public void report(ISVNReporter reporter) {
					// The root is reported as empty, so the server describes the whole tree at
					// fetchedRevision and every directory's properties reach the editor.
					reporter.setPath("", null, 1, SVNDepth.INFINITY, true);
					reporter.finishReport();
				}
			}, editor);
		}
		catch (SVNException e) {
			throw GitKitException2.fromSvnException(e);
		}
	}

	@Override
	protected void beginImpl() {
		Log.checkNotNull(head);
	}
}
