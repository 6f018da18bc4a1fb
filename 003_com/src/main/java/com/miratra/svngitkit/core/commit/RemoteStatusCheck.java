/*
 * Asks the Subversion server for the status of the tree behind HEAD. HEAD is resolved to a commit,
 * and that commit's walker supplies the submodule config, ref spec and revision. repository.status
 * then reports from that revision at infinite depth, feeding the StatusHandler and an editor
 * wrapped in a DeltaHandler.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.RepositoryConfig;

import com.miratra.svngitkit.core.internal.CommitWalker;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.SvnSession;
import com.miratra.svngitkit.core.internal.editor.DeltaHandler;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class RemoteStatusCheck extends AbstractSvnOperation {
	private final RefSpec2 ref;
	public RemoteStatusCheck(GitContext session) {
		super(session);
		ref = RefSpec2.HEAD;
	}
	@Override
	@SneakyThrows
	public void perform(SyncListener listener) {
		final CommitId commit = context.resolveRef(ref);
		final CommitWalker submoduleInfo = context.getUpdaterFor(commit);
		submoduleInfo.load();
		// Without known remote data there is no repository to ask, so the check stops with an
		// error.
		if (submoduleInfo.isUnknown()) {
			String msg = "Impossible to detect remote by given ref" + ref;
			throw new GitKitException2(msg);
		}
		final RepositoryConfig submRec = submoduleInfo.getSubmodule();
		
		final SvnSession session = context.getSession(submRec);
		final SVNRepository repository = session.getRepository(submoduleInfo.getRefSpec(), true);
		// The status is computed relative to the revision the walker recorded for this commit.
		long checkedRevision = submoduleInfo.getRevision();
		try {
			RepositoryEditor editor = new RepositoryEditor(context);

			repository.status(checkedRevision, "", SVNDepth.INFINITY, new StatusHandler(this),	new DeltaHandler(editor));
		} catch (SVNException e) {
			throw GitKitException2.wrap(e);
		}
	}
	
	@Override
	protected void beforePerform() {
		Log.check(ref);
	}

}
