/*
 * Moves the working tree and refs to a chosen commit. The target is set directly, from a ref, or
 * from a branch and revision through resolveTarget. perform then purges and checks out the target
 * through the Merger, moves MASTER only when force is set, and always points HEAD at the target.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.CommitWalker;

import com.miratra.svngitkit.core.internal.RefHistory;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.internal.GitContext;
import com.miratra.svngitkit.core.internal.Log;
import com.miratra.svngitkit.core.internal.RefTarget;
import com.miratra.svngitkit.core.internal.SvnSession;

import java.io.IOException;

import lombok.SneakyThrows;

public class RevisionUpdate extends AbstractSvnOperation {
	private final Merger sync;
	private CommitId target;
	private boolean force;
	public RevisionUpdate(GitContext session, Merger sync) {
		super(session);
		this.sync = sync;
	}
	@Override
	protected void perform(SyncListener listener) {
		applyCommit(target);
		if (force) {
			new RefUpdater(context, RefSpec2.MASTER, target).apply(SyncListener.NONE);
		}
		new RefUpdater(context, RefSpec2.HEAD, target).apply(SyncListener.NONE);
	}
	@Override
	protected void beforePerform() {
		Log.check(sync);
	}
	public void setForce(boolean force) {
		this.force = force;
	}
	public void setTarget(CommitId target) {
		this.target = target;
	}
	public void setTarget(Branch branch, long revision) {
		resolveTarget(branch, revision);
	}
	public void setTargetRef(Branch it) {
		target = context.resolveRef(it.getRefName());
	}
	@SneakyThrows
	public void resolveTarget(Branch branch, long revision) {
		final RefSpec2 refName = branch.getRefName();
		CommitWalker info = context.getUpdater(refName);
		info.refresh();
		final long checkedRevision = info.getRevision();
		if (info.getRemoteUrl() == null || info.getRefSpec() == null) {
			String msg = "Cannot find remote for " + info.describe();
			throw new GitKitException2(msg);
		}
		final SvnSession session = context.getSession(info.getSubmodule());
		long lastRevision = -1;
		// -1 stands for the newest revision and is replaced by the server's head revision before
		// any comparison.
		if (revision == -1 ) {
			lastRevision = session.getHeadRevision();
			revision = lastRevision;
		}
		// Branch history is used when the walker is known and has reached the requested revision.
		// With the walker at 120, a request for 100 looks up r100 in the history. A request for
		// 150 with server head 200 falls back to the walker's head commit, and a request for 250
		// throws.
		final boolean workingModeOK= !(info.isUnknown() || checkedRevision < revision);
		if (workingModeOK) {
			final RefHistory commits = session.history(branch.getRefName());
			
			final CommitId head;
			if (revision == -1) { // update branch to last revision in its history
				head = commits.getHead();
			} else {
				head = commits.getRevision(revision);
			}
			if (head == null) {
				throw new GitKitException2("Cannot find commit by revision " + revision);
			}
			target = head;
		} else {
			// The head revision is fetched here only if the -1 case above did not already fetch
			// it.
			if (lastRevision == -1) {
				lastRevision = session.getHeadRevision();
			}
			if (lastRevision < revision) {
				throw new GitKitException2("Cannot find revision " + revision + " in the branch " + refName + " history");
			}
			target = CommitId.of(info.getHead()); // update to working revision
		}
	}
	private void applyCommit(CommitId commit) {
		writeCommit(commit);
	}
	@SneakyThrows
	private void writeCommit(CommitId head) {
		try {
			// Refs are purged before the checkout, and the checkout is asked to fetch.
			sync.purgeRefs(context);
			sync.checkout(context, new RefTarget(head), true);
		}
		catch (IOException e) {
			throw GitKitException2.wrap(e);
		}
	}
	@Override
	protected void init() {
		// Force defaults to off, so only HEAD moves unless setForce(true) is called.
		setForce(false);
	}
}
